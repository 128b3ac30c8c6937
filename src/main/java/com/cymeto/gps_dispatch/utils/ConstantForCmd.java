/*
 * Holds the login command name and the key names of its user name, password and phone id fields.
 */
package com.cymeto.gps_dispatch.utils;

public class ConstantForCmd {
	public static String LOGIN="login";
	public static String LOGIN_USERNAME="user_name";
	public static String LOGIN_PSW="pass_word";
	public static String LOGIN_PHONEID="phone_id";
}
