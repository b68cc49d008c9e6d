package com.norbebex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.google.appengine.api.mail.MailServicePb.MailMessage;
import com.google.appengine.api.mail.dev.LocalMailService;
import com.google.appengine.api.taskqueue.dev.LocalTaskQueue;
import com.google.appengine.api.taskqueue.dev.QueueStateInfo.TaskStateInfo;
import com.google.appengine.tools.development.testing.LocalMailServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.googlecode.objectify.ObjectifyFilter;
import com.googlecode.objectify.ObjectifyService;
import com.norbebex.Controls;
import com.norbebex.LocalServices;
import com.norbebex.SecureFilter;
import com.norbebex.TaskServlet;
import com.norbebex.entity.User;
import com.norbebex.enums.RegisterOption;
import com.norbebex.helper.UserHolder;
import com.norbebex.service.UserService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * The app as its start joins it (WEB-INF/spring/*.xml, the filters of web.xml in their order,
 * the task servlet) on App Engine's local services and the stand-ins.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
    // app-context.xml is the parent and dispatcher-context.xml the child, so the dispatcher's
    // beans can use the app's beans but not the other way round.
    @ContextConfiguration("file:src/main/webapp/WEB-INF/spring/app-context.xml"),
    @ContextConfiguration("file:src/main/webapp/WEB-INF/spring/dispatcher-context.xml")})
public class WebAppTest extends LocalServices {

    // Both fields are injected from the hierarchy above before each @Before method runs.
    @Autowired
    private WebApplicationContext context;
    @Autowired
    private UserService<User, ?> userService;
    private MockMvc mvc;
    private String mail;
    private User user;

    @Before
    public void app() throws Exception {
        // SecureFilter gets the same "ignore" init parameter as deployment, read straight from
        // web.xml. An XPath match that finds nothing gives "".
        SecureFilter secureFilter = new SecureFilter();
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("ignore", XPathFactory.newInstance().newXPath().evaluate(
                "//filter[filter-name='secureFilter']/init-param[param-name='ignore']/param-value",
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"))));
        secureFilter.init(config);
        // MockMvc runs the filters in the order added: the HTTPS check, then the Objectify
        // session, then Spring Security.
        mvc = MockMvcBuilders.webAppContextSetup(context)
                .addFilters(secureFilter, new ObjectifyFilter(), context.getBean("springSecurityFilterChain", Filter.class))
                .build();

        mail = "w" + System.nanoTime() + "@mail.example";
        JSONObject account = UserHolder.register("norbebex", mail, "secreto1", "USER", RegisterOption.IGNORE);
        user = new User();
        user.setOuid(account.getString("ouid"));
        // Saving gives the user its key, which the tests compare against later.
        userService.save(user);
    }

    private MvcResult signIn(String password) throws Exception {
        // Posts the form login to Spring Security's processing URL and returns the result
        // unchecked, so each caller reads the redirect itself.
        return mvc.perform(post("/j_spring_security_check").param("j_username", mail).param("j_password", password)).andReturn();
    }

    @Test
    public void signInKeepsTokenKeyAndRolesOnTheLocalUser() throws Exception {
        mvc.perform(get("/login")).andExpect(view().name("login"));
        MvcResult result = signIn("secreto1");
        // A right password redirects to /logged, and /logged then sends the browser to /.
        assertEquals("/logged", result.getResponse().getRedirectedUrl());
        mvc.perform(get("/logged")).andExpect(redirectedUrl("/"));

        // Clearing Objectify's session cache makes the load below read the datastore. This proves
        // sign-in stored the token, key and roles.
        ObjectifyService.ofy().clear();
        User stored = userService.load(user.getKey().getString());
        assertNotNull(stored.getToken());
        assertNotNull(stored.getAesKey());
        // The roles are stored as a JSON array text.
        assertEquals("[\"USER\"]", stored.getRol());

        // the session is signed in, for pages only a signed-in user sees, until sign-out
        HttpSession session = result.getRequest().getSession();
        // Reusing the sign-in request's session carries the security context, so the file manager
        // answers 200 instead of redirecting to login.
        mvc.perform(get("/").session((MockHttpSession) session)).andExpect(status().isOk()).andExpect(forwardedUrl("/WEB-INF/views/home.jsp"));
        mvc.perform(get("/file-manager/upload").session((MockHttpSession) session)).andExpect(status().isOk());
        // Sign-out redirects to /logout and sends a JSESSIONID cookie with max age 0, which
        // deletes it in a browser.
        mvc.perform(post("/j_spring_security_logout").session((MockHttpSession) session)).andExpect(redirectedUrl("/logout"))
                .andExpect(cookie().maxAge("JSESSIONID", 0));
        mvc.perform(get("/logout")).andExpect(redirectedUrl("/"));
        mvc.perform(get("/")).andExpect(status().isOk()).andExpect(forwardedUrl("/WEB-INF/views/home.jsp"));
        // Without a session, the home page still opens, but the file manager redirects to the
        // absolute login URL.
        mvc.perform(get("/file-manager/upload")).andExpect(redirectedUrl("http://localhost/login"));
        mvc.perform(get("/invalidate")).andExpect(content().string("invalid"));
    }

    @Test
    public void wrongPasswordFailsAndIsLogged() throws Exception {
        List<String> logged = new ArrayList<>();
        // Failures are read from the AuthFailureHandler logger; the handler keeps each record's
        // first parameter.
        Logger failures = Logger.getLogger(AuthFailureHandler.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getParameters()[0].toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Loggers are shared by the whole JVM, so the handler is removed in finally and cannot
        // collect records from other tests.
        failures.addHandler(handler);
        try {
            assertEquals("/loginfailed", signIn("otra").getResponse().getRedirectedUrl());
        } finally {
            failures.removeHandler(handler);
        }
        // The failed mail must be the first log parameter.
        assertTrue(logged.contains(mail));
        // /loginfailed puts a fixed "Error Message" in the model.
        mvc.perform(get("/loginfailed")).andExpect(model().attribute("error", "Error Message"));
    }

    @Test
    public void mailCheckGivesTheLocalKey() throws Exception {
        // r is the role the mail is checked under.
        String body = mvc.perform(get("/check").param("m", mail).param("r", "USER")).andReturn().getResponse().getContentAsString();
        JSONObject json = new JSONObject(body);
        // The answer names the local User's key as "uk" and does not give out the ouid.
        assertEquals(user.getKey().getString(), json.getString("uk"));
        assertFalse(json.has("ouid"));
    }

    @Test
    public void passwordResetFromRequestToNewPassword() throws Exception {
        // An unknown mail answers {"error":true}.
        mvc.perform(post("/reset/password/request").param("mail", "nadie@mail.example")).andExpect(content().string("{\"error\":true}"));
        mvc.perform(post("/reset/password/request").param("mail", mail)).andExpect(content().string("{\"error\":false}"));

        // the recovery mail, queued and sent by the mail task
        LocalTaskQueue queue = LocalTaskQueueTestConfig.getLocalTaskQueue();
        // Exactly one mail task waits on the mail queue, since tasks are not run automatically.
        List<TaskStateInfo> tasks = queue.getQueueStateInfo().get(Controls.QUEUE_MAIL).getTaskInfo();
        assertEquals(1, tasks.size());
        assertEquals(Controls.MAILER, tasks.get(0).getUrl());
        // Runs the task by hand, as the queue would call TaskServlet, so the mail reaches the
        // local mail service.
        task("/mailer", null, tasks.get(0).getBody());
        LocalMailService mailService = LocalMailServiceTestConfig.getLocalMailService();
        MailMessage sent = mailService.getSentMessages().get(0);
        // The subject may arrive MIME-encoded, so it is decoded before it is compared.
        assertEquals(Controls.RESET_PASSWORD_SUBJECT, javax.mail.internet.MimeUtility.decodeText(sent.getSubject()));
        String body = sent.getHtmlBody();
        String rk = body.substring(body.indexOf("http://localhost/reset/password?rk=") + 35, body.indexOf("\"", body.indexOf("?rk=")));

        // The first visit shows the form as valid; the second visit to the same link shows it as
        // invalid.
        mvc.perform(get("/reset/password").param("rk", rk)).andExpect(view().name("reset.password")).andExpect(model().attribute("valid", true));
        mvc.perform(get("/reset/password").param("rk", rk)).andExpect(model().attribute("valid", false));

        MvcResult result = mvc.perform(post("/reset/password").param("p", "nueva&123").param("rk", rk)).andReturn();
        // The new credentials are forwarded URL-encoded, with "@" as %40 and "&" as %26. A
        // password holding "&" therefore stays one parameter.
        assertEquals("/j_spring_security_check?j_username=" + mail.replace("@", "%40") + "&j_password=nueva%26123",
                result.getResponse().getForwardedUrl());
        assertEquals("/logged", signIn("nueva&123").getResponse().getRedirectedUrl());
        assertEquals("/loginfailed", signIn("secreto1").getResponse().getRedirectedUrl());
        // the link is used up
        awaitApiCalls();
        // Waits for the async calls the reset started before reusing the link. The used link then
        // leads to /login, and the password set before still signs in.
        assertEquals("/login", mvc.perform(post("/reset/password").param("p", "otra").param("rk", rk)).andReturn().getModelAndView().getViewName());
        assertEquals("/logged", signIn("nueva&123").getResponse().getRedirectedUrl());
    }

    @Test
    public void httpsRedirectForOtherHosts() throws Exception {
        mvc.perform(get("/login?a=1").with(r -> { r.setServerName("shop.example"); return r; }))
                .andExpect(status().isTemporaryRedirect())
                .andExpect(header().string("Location", "https://shop.example/login?a=1"));
        mvc.perform(get("/login")).andExpect(status().isOk());
        // an error further on reaches the container
        assertThrows(ServletException.class, () -> new SecureFilter().doFilter(new MockHttpServletRequest("GET", "/login"), new MockHttpServletResponse(),
                (req, resp) -> { throw new ServletException("falla"); }));
    }

    // Builds a POST the way a container does for a servlet mapped at /task with path info, then
    // calls service, which dispatches it to doPost. The url header is added only when given, and
    // payload must not be null.
    private MockHttpServletResponse task(String path, String url, String payload) throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/task" + path);
        req.setServletPath("/task");
        req.setPathInfo(path);
        if (url != null) {
            req.addHeader("url", url);
        }
        req.setContent(payload.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse resp = new MockHttpServletResponse();
        new TaskServlet().service(req, resp);
        return resp;
    }

    @Test
    public void zapierTaskPostsAgainAndQueuesARetryOnRefusal() throws Exception {
        List<String> received = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer zapier = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        zapier.createContext("/", ex -> {
            received.add(StreamUtils.copyToString(ex.getRequestBody(), StandardCharsets.UTF_8));
            // The refusal is in the body, not the status, so the retry below is caused by the
            // reply text.
            byte[] answer = (received.size() == 1 ? "{\"status\":\"success\"}" : "403 Error").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(answer);
            }
        });
        zapier.start();
        try {
            String url = "http://localhost:" + zapier.getAddress().getPort() + "/hooks/1";
            assertEquals(200, task("/zapier", url, "{\"a\":1}").getStatus());
            assertEquals("{\"a\":1}", received.get(0));
            task("/zapier", url, "{\"a\":2}");
            // The retry goes to the default queue with the same url and body, waiting to be run by
            // hand.
            TaskStateInfo retry = LocalTaskQueueTestConfig.getLocalTaskQueue().getQueueStateInfo().get("default").getTaskInfo().get(0);
            assertEquals("/task/zapier", retry.getUrl());
            assertEquals("{\"a\":2}", retry.getBody());
        } finally {
            // Stopped in finally so the server's port and thread are freed even when an assertion
            // fails.
            zapier.stop(0);
        }
    }

    @Test
    public void fileManagerServesTheSignedInUsersFiles() throws Exception {
        MockHttpSession session = (MockHttpSession) signIn("secreto1").getRequest().getSession();
        String uploadUrl = new JSONObject(mvc.perform(get("/file-manager/upload").session(session))
                .andReturn().getResponse().getContentAsString()).getString("uploadUrl");
        // The upload URL is the module's host, then the project code, then the user's ouid.
        assertEquals("https://uploader-dot-accountsapp.example/norbebex/" + user.getOuid(), uploadUrl);

        // a browser posts the file to the module itself
        HttpURLConnection upload = (HttpURLConnection) new URL(uploadUrl).openConnection();
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream os = upload.getOutputStream()) {
            // A minimal multipart body with one PDF part named informe.pdf, ended by the "--XyZ--"
            // boundary.
            os.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"informe.pdf\"\r\n"
                    + "Content-Type: application/pdf\r\n\r\n%PDF-1.4\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The module answers with a JSON array whose first entry holds the new file's key, fk.
        String fk = new JSONArray(StreamUtils.copyToString(upload.getInputStream(), StandardCharsets.UTF_8)).getJSONObject(0).getString("fk");

        JSONObject found = new JSONObject(mvc.perform(get("/file-manager/search").param("seed", "inf").session(session))
                .andReturn().getResponse().getContentAsString());
        // The seed "inf" matches the start of the uploaded file's name.
        assertEquals("informe.pdf", found.getJSONArray("files").getJSONObject(0).getString("name"));
        JSONArray retrieved = new JSONArray(mvc.perform(post("/file-manager/retrieve").session(session)
                .content(new JSONObject().put("fks", new JSONArray().put(fk)).toString())).andReturn().getResponse().getContentAsString());
        assertEquals(fk, retrieved.getJSONObject(0).getString("fk"));
        assertFalse(new JSONObject(mvc.perform(post("/file-manager/delete").param("fk", fk).session(session))
                .andReturn().getResponse().getContentAsString()).getBoolean("error"));
        // After the delete, the same search finds no files.
        assertEquals(0, new JSONObject(mvc.perform(get("/file-manager/search").param("seed", "inf").session(session))
                .andReturn().getResponse().getContentAsString()).getJSONArray("files").length());
    }
}
