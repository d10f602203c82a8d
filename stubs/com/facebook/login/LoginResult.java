// Stand-in for the Facebook SDK's login (com.facebook.login): a successful login.
package com.facebook.login;

public class LoginResult {
}
