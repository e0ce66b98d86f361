package de.zaldevex.telco.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import de.zaldevex.telco.voip.api.PTTLoginData;

public class MD5Test {

    @Test
    public void loginHashesPasswordWithLowerCasedUserOnce() {
        String hash = "21f3163f8f86fa10bdefbfbd502a8f06"; // md5sum of "secretbob"
        assertEquals(hash, new PTTLoginData("c", "Bob", "secret").getMd5password());
        // A password that is already a hash is taken as it is.
        assertEquals(hash, new PTTLoginData("c", "Bob", hash).getMd5password());
    }
}
