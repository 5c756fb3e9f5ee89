// Stand-in for Firebase messaging's token store (obfuscated com.google.firebase.messaging.a_2): keeps this
// installation's token. No push server is here, so the token is made locally, at random, on first use.
package com.google.firebase.messaging;

import java.security.SecureRandom;
import java.util.Base64;

public class a_2
{
    private String token;

    public synchronized String getToken()
    {
        if (token == null)
        {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return token;
    }
}
