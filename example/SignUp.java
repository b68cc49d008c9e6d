/*
 * The caller's part of a sign-in that no screen of this app offers: an account registered at the
 * accounts service with UserHolder.register, and a local User saved with its ouid. run.sh runs it
 * before the dev server starts when given a mail and a password; it writes the dev server's
 * local datastore file.
 *
 *   java example/SignUp.java ana@mail.example secreto1 [target/norbebex-1.0-SNAPSHOT]
 */
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.googlecode.objectify.ObjectifyService;
import com.googlecode.objectify.util.Closeable;
import com.norbebex.ControlsFactory;
import com.norbebex.dao.ObjectifyDao;
import com.norbebex.dao.OfyService;
import com.norbebex.entity.User;
import com.norbebex.enums.RegisterOption;
import com.norbebex.helper.UserHolder;
import com.norbebex.service.impl.UserServiceImpl;

import org.json.JSONObject;

public class SignUp {

    public static void main(String[] args) throws Exception {
        String app = args.length > 2 ? args[2] : "target/norbebex-1.0-SNAPSHOT";
        LocalServiceTestHelper devServerStore = new LocalServiceTestHelper(
                new LocalDatastoreServiceTestConfig().setNoStorage(false)
                        .setBackingStoreLocation(app + "/WEB-INF/appengine-generated/local_db.bin"),
                new LocalMemcacheServiceTestConfig())
                .setEnvAppId("no_app_id"); // the dev server's, as appengine-web.xml names none
        devServerStore.setUp();
        new ControlsFactory().build(true, false, "", ":8090"); // as WEB-INF/app.properties
        OfyService.getInstance(new Class<?>[] {User.class});
        try (Closeable session = ObjectifyService.begin()) {
            // the account at the accounts service
            JSONObject account = UserHolder.register("norbebex", args[0], args[1], "USER", RegisterOption.APPEND);
            // the local user with its ouid
            UserServiceImpl<User, ?> users = new UserServiceImpl<>();
            users.setObjectifyDao(new ObjectifyDao<>(User.class));
            User user = users.loadByOUID(account.getString("ouid"));
            if (user == null) {
                user = new User();
                user.setOuid(account.getString("ouid"));
                users.save(user);
            }
            System.out.println("Account " + args[0] + ": ouid " + user.getOuid() + ", local user " + user.getKey().getString());
        }
        devServerStore.tearDown();
    }
}
