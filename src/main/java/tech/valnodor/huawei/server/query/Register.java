/*
 * Sign-up body: Gson writes the exposed fields under the keys email, name and password. Setters
 * only; any field left unset stays null and Gson's default omits it.
 */
package tech.valnodor.huawei.server.query;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the sign-up request (POST mobile/accounts/register).
 */
public class Register {

	@Expose
	@SerializedName("email")
	private String email;
	@Expose
	@SerializedName("name")
	private String name;
	@Expose
	@SerializedName("password")
	private String password;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
