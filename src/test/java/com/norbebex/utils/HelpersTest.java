/*
 * Covers small helpers from the utils, helper and enums packages: date parsing and form binding,
 * an HTTP PATCH sent to a local server, text and phone utilities, view names, CORS headers, JSTL
 * functions and enum lookups. The tests do not depend on each other, and the only outside resource
 * is the JDK HttpServer that fetcherSendsARefusedPatchOnce starts and stops itself.
 */
package com.norbebex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbebex.Controls;
import com.norbebex.enums.FileType;
import com.norbebex.enums.ResponseType;
import com.norbebex.enums.SuscriptionStatus;
import com.norbebex.helper.CrossRequest;
import com.norbebex.helper.ResponseTypeHolder;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.validation.DataBinder;
import org.springframework.web.bind.annotation.RequestMethod;

import unnamed.MimeType;

public class HelpersTest {

    /** A bean with a Date property, bound as a form would bind it. */
    public static class Form {
        private Date date;

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }
    }

    @Test
    public void dateHelperReadsTimestampsAndEachFormat() {
        // Text made only of digits is read as epoch milliseconds.
        assertEquals(new Date(1600000000000L), DateHelper.parse("1600000000000"));
        // Expected values are built in Controls.TIME_ZONE, because the assertions require
        // DateHelper to parse in that zone.
        Calendar day = Calendar.getInstance(Controls.TIME_ZONE);
        // clear() zeroes every field, so the expected value is midnight with no milliseconds.
        day.clear();
        day.set(2020, Calendar.DECEMBER, 25);
        // a date alone is that day at midnight
        assertEquals(day.getTime(), DateHelper.parse("25/12/2020"));
        // For the ISO and dashed forms only the calendar fields are compared, not the time of day.
        day.setTime(DateHelper.parse("2021-03-04"));
        assertEquals(Arrays.asList(2021, Calendar.MARCH, 4), Arrays.asList(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
        day.setTime(DateHelper.parse("17-12-2026"));
        assertEquals(Arrays.asList(2026, Calendar.DECEMBER, 17), Arrays.asList(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
        // date-times keep their time, each read by the format that takes all of the text
        day.clear();
        day.set(2026, Calendar.DECEMBER, 17, 10, 30, 0);
        assertEquals(day.getTime(), DateHelper.parse("17/12/2026 10:30:00"));
        // The ISO form ending in Z must give the same instant as the slash form, with both
        // expected in Controls.TIME_ZONE.
        assertEquals(day.getTime(), DateHelper.parse("2026-12-17T10:30:00Z"));
        day.set(Calendar.HOUR_OF_DAY, 15);
        day.set(Calendar.MINUTE, 45);
        assertEquals(day.getTime(), DateHelper.parse("17/12/2026 15:45:00"));
        // This resets the hour and minute, while MILLISECOND stays 0 from clear() until it is set
        // to 250 below.
        day.set(2026, Calendar.DECEMBER, 17, 10, 30, 0);
        day.set(Calendar.MILLISECOND, 250);
        assertEquals(day.getTime(), DateHelper.parse("2026-12-17T10:30:00.250Z"));
        // Text that no format accepts, and null as well, give null rather than an exception.
        assertNull(DateHelper.parse("mañana"));
        assertNull(DateHelper.parse(null));
    }

    @Test
    public void dateBinderTakesTextAndReportsNonsense() {
        DataBinder form = new DataBinder(new Form());
        // Registering the editor on the binder makes the Date property convert from text.
        new CustomDateFromTextEditor().registerCustomEditors(form);
        form.bind(new MutablePropertyValues(Collections.singletonMap("date", "1600000000000")));
        assertEquals(new Date(1600000000000L), ((Form) form.getTarget()).getDate());
        form.bind(new MutablePropertyValues(Collections.singletonMap("date", "no es fecha")));
        // A failed conversion shows up as a typeMismatch error on the field, not as an exception
        // from bind.
        assertEquals("typeMismatch", form.getBindingResult().getFieldError("date").getCode());
    }

    @Test
    public void fetcherSendsARefusedPatchOnce() throws Exception {
        List<String> received = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // For each request the handler records the method and the override header, then answers
        // 500 with no body.
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override"));
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            // The PATCH is sent as a POST carrying X-HTTP-Method-Override, and a 500 answer gives
            // an empty string.
            assertEquals("", Fetcher.patchToUrl(new HashMap<>(), "http://127.0.0.1:" + server.getAddress().getPort() + "/", "{}"));
        } finally {
            server.stop(0);
        }
        // There is only one entry, so the refused request was not sent again.
        assertEquals(Arrays.asList("POST PATCH"), received);
    }

    @Test
    public void utilities() throws Exception {
        // Form-encoded text and JSON text both become a JSONObject.
        assertEquals(2, Utilities.asJSON("a=1&b=2").getInt("b"));
        assertEquals("x", Utilities.asJSON("{\"a\":\"x\"}").getString("a"));
        // A number without "+" gets the "+52" prefix, and one that already starts with "+" is kept
        // unchanged.
        assertEquals("+525512345678", Utilities.internationalize("5512345678"));
        assertEquals("+15551234", Utilities.internationalize("+15551234"));
        assertTrue(Utilities.isMobileBrowser("Mozilla/5.0 (Linux; Android 13)"));
        assertTrue(Utilities.isMobileBrowser("Mozilla/5.0 (iPad; CPU OS 16_0)"));
        assertTrue(Utilities.isMobileBrowser("Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"));
        assertFalse(Utilities.isMobileBrowser("Mozilla/5.0 (X11; Linux x86_64)"));
        // The result holds the prefixes a, ab and abc of the text, spaced exactly as asserted.
        assertEquals(" a ab  abc", Utilities.getTokens("abc"));
    }

    @Test
    public void viewNamesCorsAndJstl() {
        // A view name joins the entity and the action, with a segment for the type in COMPONENT
        // and JSON and none for CSV.
        assertEquals("user.component.list", ResponseTypeHolder.getView(ResponseType.COMPONENT, "user", "list"));
        assertEquals("user.json.list", ResponseTypeHolder.getView(ResponseType.JSON, "user", "list"));
        assertEquals("user.list", ResponseTypeHolder.getView(ResponseType.CSV, "user", "list"));

        MockHttpServletResponse resp = new MockHttpServletResponse();
        CrossRequest.addCORS(resp, new RequestMethod[] {RequestMethod.GET, RequestMethod.POST});
        assertEquals("*", resp.getHeader("Access-Control-Allow-Origin"));
        // Each allowed method is listed followed by a comma, including the last one.
        assertEquals("GET,POST,", resp.getHeader("Access-Control-Allow-Methods"));

        assertTrue(JstlUtils.contains(Arrays.asList("a", "b"), "b"));
        // A null collection gives false rather than an exception.
        assertFalse(JstlUtils.contains(null, "b"));
        assertEquals(1, JstlUtils.mapExtract(Collections.singletonMap((Object) "k", (Object) 1), "k"));
        // A missing key gives an empty string, not null.
        assertEquals("", JstlUtils.mapExtract(Collections.emptyMap(), "k"));
    }

    @Test
    public void fileTypeFromMimeType() throws Exception {
        assertEquals(FileType.IMAGE, FileType.getFileType("image/png"));
        assertEquals(FileType.PDF, FileType.getFileType("application/pdf"));
        assertEquals(FileType.WORD, FileType.getFileType("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
        // The match ignores case and any parameters after the ";".
        assertEquals(FileType.ZIP, FileType.getFileType("Application/ZIP; name=a.zip"));
        assertEquals(FileType.OTHER, FileType.getFileType("text/plain"));
        // A bare extension is not a MIME type, so it falls through to OTHER.
        assertEquals(FileType.OTHER, FileType.getFileType("pdf"));
        assertEquals(FileType.OTHER, FileType.getFileType((String) null));
        // The MimeType overload maps types the same way and also accepts null.
        assertEquals(FileType.AUDIO, FileType.getFileType(new MimeType("audio/mpeg")));
        assertEquals(FileType.OTHER, FileType.getFileType((MimeType) null));
    }

    @Test
    public void suscriptionStatusLabels() {
        // Labels are display texts that differ from the constant names.
        assertEquals("Activo", SuscriptionStatus.ACTIVE.getLabel());
        assertEquals("Cancelando...", SuscriptionStatus.CANCELING.getLabel());
    }
}
