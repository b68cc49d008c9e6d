package com.norbebex.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbebex.LocalServices;
import com.norbebex.entity.User;
import com.norbebex.enums.RegisterOption;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The accounts client against the accounts stand-in.
 */
public class UserHolderTest extends LocalServices {

    /**
     * The project code that every call here is made under.
     */
    static final String PK = "project";

    /**
     * An "u" plus the first 8 characters of a random UUID, so no two tests share an account.
     */
    static String newMail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    @Test
    public void registerThenLoginWithTheSamePasswordOnly() throws Exception {
        String mail = newMail();
        JSONObject account = UserHolder.register(PK, mail, "secreto1", "USER", RegisterOption.IGNORE);
        JSONObject login = UserHolder.login(PK, mail, "secreto1");
        assertEquals(account.getString("ouid"), login.getString("ouid"));
        assertFalse(login.getString("token").isEmpty());
        assertEquals("USER", login.getJSONArray("rol").getString(0));
        assertFalse(login.getString("aesKey").isEmpty());

        // A wrong password does not throw; the answer carries "error": true.
        assertTrue(UserHolder.login(PK, mail, "otra").getBoolean("error"));
    }

    @Test
    public void registerWithoutPasswordGeneratesOne() throws Exception {
        // auth has no userPass, so register fills one in.
        JSONObject auth = new JSONObject().put("mail", newMail());
        assertTrue(UserHolder.register(PK, auth, "USER", RegisterOption.IGNORE).has("ouid"));
        // The generated password is written back into the JSON passed in, with 8 characters.
        assertEquals(8, auth.getString("userPass").length());
    }

    @Test
    public void checkMailGivesTheOuidOfARegisteredMailOnly() throws Exception {
        String mail = newMail();
        String ouid = UserHolder.register(PK, mail, "secreto1", "USER", RegisterOption.IGNORE).getString("ouid");
        assertEquals(ouid, UserHolder.checkMail(PK, mail, "USER", null).getString("ouid"));
        // For an unregistered mail the answer has no "ouid" key at all; null is passed for both
        // role and the last argument.
        assertFalse(UserHolder.checkMail(PK, newMail(), null, null).has("ouid"));
    }

    @Test
    public void resetRequestThenNewPassword() throws Exception {
        String mail = newMail();
        UserHolder.register(PK, mail, "secreto1", "USER", RegisterOption.IGNORE);
        JSONObject request = UserHolder.getResetPasswordRequest(PK, mail);
        User user = new User();
        // A User holding only the ouid from the reset request is enough for sendNewPassword.
        user.setOuid(request.getString("ouid"));
        // optBoolean defaults to true, so a reply without "error" counts as a failure here.
        assertFalse(UserHolder.sendNewPassword(PK, user, "nueva123").optBoolean("error", true));
        assertEquals(user.getOuid(), UserHolder.login(PK, mail, "nueva123").getString("ouid"));
        // After the reset, the old password no longer signs in.
        assertTrue(UserHolder.login(PK, mail, "secreto1").getBoolean("error"));

        // A reset for a mail with no account answers with "error": true.
        assertTrue(UserHolder.getResetPasswordRequest(PK, newMail()).getBoolean("error"));
    }

    @Test
    public void signedInCallsAnswerWithWhatWasSent() throws Exception {
        String mail = newMail();
        User user = signedIn(mail, "secreto1");

        assertEquals("Ana", UserHolder.edit(PK, user, new JSONObject().put("name", "Ana")).getString("name"));

        UserHolder.registerAddress(PK, user, new JSONObject().put("calle", "Reforma").put("city", "CDMX"));
        JSONArray addresses = UserHolder.retrieveAddress(user);
        assertEquals("Reforma", addresses.getJSONObject(0).getString("calle"));

        JSONObject profile = UserHolder.retrieve(user, new JSONArray().put(user.getOuid())).getJSONObject(0);
        assertEquals(mail, profile.getString("mail"));
        assertEquals("Ana", profile.getString("name"));
        assertTrue(profile.getLong("registerDate") > 0);

        // The picture upload URL ends with "/<ouid>".
        assertTrue(UserHolder.getUploadPicUrl(PK, user).endsWith("/" + user.getOuid()));
        // postPic returns JSON text, so it is parsed before reading "bk".
        assertEquals("bk-1", new JSONObject(UserHolder.postPic(PK, user.getOuid(), "bk-1")).getString("bk"));
        assertEquals("bk-1", UserHolder.retrieve(user, new JSONArray().put(user.getOuid())).getJSONObject(0).getString("bk"));
    }
}
