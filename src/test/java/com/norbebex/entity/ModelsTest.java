/*
 * Checks the rules and JSON forms of the entities and views against fixed inputs. Memberships are
 * built from a payment method, a status and an end date relative to now. Addresses, user views,
 * documents, legal data and permissions are each built from JSON. The tests then read back the
 * derived values and the JSON each gives out.
 */
package com.norbebex.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.googlecode.objectify.Key;
import com.norbebex.LocalServices;
import com.norbebex.entity.view.UserView;
import com.norbebex.enums.FileType;
import com.norbebex.enums.Genre;
import com.norbebex.enums.PaymentMethod;
import com.norbebex.enums.Permissions;
import com.norbebex.enums.SuscriptionStatus;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The entities' and views' rules and JSON forms (keys need App Engine's environment).
 */
public class ModelsTest extends LocalServices {

    /**
     * The time now minus the given number of whole days, so dates stay relative to when the test
     * runs.
     */
    private static Date daysAgo(int days) {
        return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
    }

    /**
     * Every membership built here started 40 days ago with info "info" and subscription id "sub".
     * Only the payment method, status and end date vary between cases.
     */
    private static Membership membership(PaymentMethod method, SuscriptionStatus status, Date end) {
        Membership m = new Membership();
        m.initSubscription(method, "info", "sub", daysAgo(40), end);
        m.setSuscriptionStatus(status);
        return m;
    }

    /**
     * isActive may change the status. A paid subscription that ended 4 days ago stays ACTIVE, but
     * 6 days ago turns SUSPENDED. A CANCELING one 6 days past its end becomes CANCELED. A FREE
     * membership stays active even though it is CANCELED and 60 days past its end.
     */
    @Test
    public void membershipActivityAndGracePeriod() {
        // A membership that was never given a subscription counts as active.
        assertTrue(new Membership().isActive());
        assertTrue(membership(PaymentMethod.STRIPE, SuscriptionStatus.ACTIVE, daysAgo(4)).isActive());
        Membership expired = membership(PaymentMethod.STRIPE, SuscriptionStatus.ACTIVE, daysAgo(6));
        assertFalse(expired.isActive());
        assertEquals(SuscriptionStatus.SUSPENDED, expired.getSuscriptionStatus());
        Membership canceling = membership(PaymentMethod.STRIPE, SuscriptionStatus.CANCELING, daysAgo(6));
        assertFalse(canceling.isActive());
        assertEquals(SuscriptionStatus.CANCELED, canceling.getSuscriptionStatus());
        assertTrue(membership(PaymentMethod.FREE, SuscriptionStatus.CANCELED, daysAgo(60)).isActive());
        // SUSPENDED with no end date is inactive; the check does not depend on an end date being
        // present.
        assertFalse(membership(PaymentMethod.STRIPE, SuscriptionStatus.SUSPENDED, null).isActive());

        Membership month = new Membership();
        month.setVigencyDays(30);
        // Setting 30 vigency days gives 30 rest days, while a membership past its end has 0 left.
        assertEquals(30, month.getRestDays());
        assertEquals(0, expired.getRestDays());
        // The id passed to initSubscription comes back under the key "suscriptionId".
        assertEquals("sub", expired.getJSON().getString("suscriptionId"));
    }

    @Test
    public void shortAddressSummaryAndTitle() {
        ShortAddress address = new ShortAddress(new JSONObject().put("calle", "Reforma").put("exteriorNumber", "10")
                .put("colony", "Centro").put("city", "CDMX").put("postalCode", "06000"));
        address.resumeAddress();
        assertEquals("Reforma #10 col. Centro CDMX C.P. 06000", address.getResume());
        // The title is the first 20 characters of the summary: "Reforma #10 col. Cen".
        assertEquals("Reforma #10 col. Cen", address.getTitle());
        assertEquals("Reforma", address.getJSON().getString("calle"));
        assertFalse(address.isEmpty());
        assertTrue(new ShortAddress().isEmpty());
        // an empty address as loaded from the datastore stays empty
        ShortAddress empty = new ShortAddress();
        // A summary of an empty address must leave it empty and its title null; otherwise the
        // joining text alone would make it non-empty.
        empty.resumeAddress();
        assertTrue(empty.isEmpty());
        assertNull(empty.getTitle());
    }

    @Test
    public void userViewFromTheAccountsJsonAndAges() {
        User user = new User();
        user.setId(7L);
        user.setOuid("o-1");
        // Birth is set relative to now, so the expected ages hold on any test day.
        long birth = new DateTime().minusYears(3).minusMonths(2).getMillis();
        UserView<User> view = new UserView<>(new JSONObject().put("name", "Ana").put("lastF", "López").put("mail", "ana@mail.example")
                .put("registerDate", 1600000000000L).put("birthDate", birth).put("genre", "FEMALE").put("bk", "b-1")
                .put("phoneNumbers", new JSONArray().put(new JSONObject().put("number", "5512345678"))), user);
        view.forceAgeCalculation();

        assertEquals(Genre.FEMALE, view.getGenre());
        // The full name ends with a space: name, lastF and a trailing separator, with no further
        // part given.
        assertEquals("Ana López ", view.getFullName());
        assertEquals("3 años", view.getShortAge());
        assertEquals("3 años 2 meses", view.getFullAge());
        // The view copies registerDate from the JSON into the User it wraps.
        assertEquals(new Date(1600000000000L), user.getRegisterDate());
        JSONObject json = view.getJSON();
        // In the JSON, age is the number of whole years, 3.
        assertEquals(3, json.getDouble("age"), 0);
        assertEquals("5512345678", json.getJSONArray("phoneNumbers").getJSONObject(0).getString("number"));
        assertEquals("o-1", json.getString("ouid"));
        assertEquals("b-1", json.getString("bk"));
        // The JSON's nested "user" carries the register date as epoch milliseconds.
        assertEquals(1600000000000L, json.getJSONObject("user").getLong("registerDate"));
        view.setUser(user);
        // After setUser, the view's key is the user's key string.
        assertEquals(user.getKey().getString(), view.getKey());
    }

    @Test
    public void documentJson() {
        Document doc = new Document(new JSONObject().put("id", 5).put("title", "Informe").put("tags", "a,b").put("fileType", "PDF")
                .put("date", "25/12/2020").put("data", new JSONObject().put("k", 1)));
        JSONObject json = doc.getJSON();
        assertEquals(FileType.PDF, doc.getFileType());
        assertEquals("Informe", json.getString("title"));
        assertEquals("[\"a\",\"b\"]", json.getJSONArray("tags").toString());
        assertEquals("25/12/2020", json.getString("dateString"));
        assertEquals(1, json.getJSONObject("data").getInt("k"));

        // Only the fields listed are copied, so the title changes but description keeps the "" it
        // got at construction, not "d".
        doc.setFromJSON(new JSONObject().put("title", "Nuevo").put("description", "d"), new Document.Field[] {Document.Field.TITLE});
        assertEquals("Nuevo", doc.getTitle());
        assertEquals("", doc.getDescription());
    }

    @Test
    public void legalDataAndPermissionsJson() {
        LegalData legal = new LegalData("padre");
        legal.setAcceptTerms(true);
        JSONObject json = legal.getJSON();
        assertEquals("padre", json.getString("id"));
        assertTrue(json.getBoolean("acceptTerms"));
        assertTrue(json.has("acceptance"));
        assertEquals(Key.create(LegalData.class, "padre"), legal.getKey());

        String user = Key.create(User.class, 3L).getString();
        // DocumentPermissions is extended by an empty anonymous class here.
        DocumentPermissions permissions = new DocumentPermissions(new JSONObject().put("user", user)
                .put("permissions", new JSONArray().put("DOWNLOAD").put("READ").put("READ"))) {
        };
        assertEquals(user, permissions.getJSON().getString("user"));
        // The duplicate READ is dropped and READ comes before DOWNLOAD, whatever the input order.
        assertEquals("[\"READ\",\"DOWNLOAD\"]", permissions.getJSON().getJSONArray("permissions").toString());
        // getPermissions gives the live collection, so removing from it changes what getJSON
        // writes.
        permissions.getPermissions().remove(Permissions.DOWNLOAD);
        // A JSON round trip gives the same permissions back.
        assertEquals(permissions.getPermissions(), new DocumentPermissions(new JSONObject(permissions.getJSON().toString())) {
        }.getPermissions());
        // an unknown permission ends the list there
        assertEquals(1, new DocumentPermissions(new JSONObject().put("permissions", new JSONArray().put("READ").put("WRITE").put("DELETE"))) {
        }.getPermissions().size());
    }
}
