package com.norbebex;

import com.google.appengine.tools.development.LocalEnvironment;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMailServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalModulesServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalSearchServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.googlecode.objectify.ObjectifyService;
import com.googlecode.objectify.util.Closeable;
import com.norbebex.dao.OfyService;
import com.norbebex.entity.Document;
import com.norbebex.entity.Example;
import com.norbebex.entity.LegalData;
import com.norbebex.entity.SecureUrl;
import com.norbebex.entity.User;
import com.norbebex.enums.RegisterOption;
import com.norbebex.helper.UserHolder;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import stubs.StandIns;

/**
 * App Engine's local services around each test, the stand-ins of stubs/ running, and Controls
 * and Objectify set up as the app's start sets them (WEB-INF/spring/app-context.xml).
 */
public abstract class LocalServices {

    /**
     * The number of permits in the API call semaphore. It is also how many awaitApiCalls takes, so
     * that each permit is accounted for.
     */
    private static final int API_CALLS = 100;
    /**
     * Handed to the local environment under API_CALL_SEMAPHORE, so each running async API call
     * holds one permit until it ends.
     */
    private final Semaphore apiCalls = new Semaphore(API_CALLS);
    /**
     * The apply-all job policy makes every datastore write visible to queries at once. Automatic
     * task execution is off, so queued tasks stay in the queue until a test reads or runs them.
     * queue.xml supplies the app's named queues.
     */
    protected final LocalServiceTestHelper helper = new LocalServiceTestHelper(
            new LocalDatastoreServiceTestConfig().setApplyAllHighRepJobPolicy(),
            new LocalMemcacheServiceTestConfig(),
            new LocalTaskQueueTestConfig().setQueueXmlPath("src/main/webapp/WEB-INF/queue.xml").setDisableAutoTaskExecution(true),
            new LocalMailServiceTestConfig(),
            new LocalSearchServiceTestConfig(),
            new LocalModulesServiceTestConfig())
            .setEnvAttributes(Collections.<String, Object>singletonMap(LocalEnvironment.API_CALL_SEMAPHORE, apiCalls));
    private Closeable session;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Runs on port 8090 with the key store file under target, which matches the ":8090" given
        // to ControlsFactory below.
        StandIns.start(8090, new File("target/stand-ins.p12"));
        new ControlsFactory().build(true, false, "", ":8090");
        // Registers the entity classes the tests store. An entity not listed here cannot be saved
        // or loaded.
        OfyService.getInstance(new Class<?>[] {User.class, SecureUrl.class, Document.class, LegalData.class, Example.class});
    }

    @Before
    public void setUpServices() {
        // The environment is set up before the Objectify session opens, because the session works
        // on the datastore the helper provides.
        helper.setUp();
        session = ObjectifyService.begin();
    }

    /** Registers an account at the accounts stand-in and signs it in; the User holds what login gave. */
    protected static User signedIn(String mail, String password) throws Exception {
        JSONObject account = UserHolder.register("project", mail, password, "USER", RegisterOption.IGNORE);
        JSONObject login = UserHolder.login("project", mail, password);
        // The User is not saved; it holds only the ouid, token and aesKey that the signed-in calls
        // need.
        User user = new User();
        user.setOuid(account.getString("ouid"));
        user.setToken(login.getString("token"));
        user.setAesKey(login.getString("aesKey"));
        return user;
    }

    /** Waits for the async API calls still running, as the dev server does at the end of a request. */
    protected void awaitApiCalls() throws InterruptedException {
        // Taking all 100 permits blocks until every running call has released its permit. The
        // permits are then given back so later calls can run.
        apiCalls.acquire(API_CALLS);
        apiCalls.release(API_CALLS);
    }

    @After
    public void tearDownServices() {
        // Closed in the reverse order of setUp, so the session ends before its services are torn
        // down.
        session.close();
        helper.tearDown();
    }
}
