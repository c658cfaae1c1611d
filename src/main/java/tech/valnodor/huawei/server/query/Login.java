/*
 * Gson writes the two exposed fields under the keys email and password; an unset field stays null
 * and Gson's default leaves it out.
 */
package tech.valnodor.huawei.server.query;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the sign-in request (POST mobile/accounts/login).
 */
public class Login {

	@Expose
	@SerializedName("email")
	private String email;
	@Expose
	@SerializedName("password")
	private String password;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
