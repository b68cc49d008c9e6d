package com.norbebex.helper;

import static org.junit.Assert.assertEquals;

import com.norbebex.LocalServices;

import org.junit.Test;

/**
 * The SMS client against the gateway's stand-in.
 */
public class CalixtaSMSTest extends LocalServices {

    @Test
    public void sendSmsGivesTheGatewaysReply() {
        String reply = new CalixtaSMS("cliente", "clave", "app@mail.example").sendSMS("5512345678", "Hola mundo");
        // The reply ends with the number it was sent to, after its last space.
        assertEquals("5512345678", reply.substring(reply.lastIndexOf(' ') + 1));
        assertEquals("OK", reply.substring(0, 2));
    }
}
