package tech.valnodor.huawei.server.query;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the password recovery request (POST mobile/accounts/restore-password).
 */
public class RestorePass {

	@Expose
	@SerializedName("email")
	private String email;

	public void setEmail(String email) {
		this.email = email;
	}

}
