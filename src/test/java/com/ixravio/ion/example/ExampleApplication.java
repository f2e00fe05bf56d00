package com.ixravio.ion.example;

import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * The application of an app built on ion: it names the Ion service it talks to and sets up the
 * link to the sign-in service (the library's AuthenticationManager) once it starts.
 */
public class ExampleApplication extends IonApplication {

    private AuthenticationManager authenticationManager;

    @Override
    protected void setupAuthentication() {
        authenticationManager = new AuthenticationManager();
    }

    @Override
    public AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    @Override
    public String getBaseUrl() {
        return "https://ion.example.com/";
    }
}
