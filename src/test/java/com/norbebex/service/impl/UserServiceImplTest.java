/*
 * Checks UserServiceImpl's lookups by ouid, its counts and the views it builds for users, over the
 * local datastore and memcache. Each test starts from a signed-in user with a fresh, unique mail,
 * whose register date is cleared locally and whose remote profile name is set through UserHolder.
 * Views join the local user with that remote profile and are cached, and a save drops the cached
 * view.
 */
package com.norbebex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.googlecode.objectify.ObjectifyService;
import com.googlecode.objectify.annotation.Subclass;
import com.norbebex.LocalServices;
import com.norbebex.dao.ObjectifyDao;
import com.norbebex.entity.User;
import com.norbebex.entity.view.UserView;
import com.norbebex.enums.RegisterOption;
import com.norbebex.helper.UserHolder;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * User views built from the accounts stand-in's profiles, over the local datastore and memcache.
 */
public class UserServiceImplTest extends LocalServices {

    private final UserServiceImpl<User, UserView<User>> service = new UserServiceImpl<>();
    /**
     * The raw cast is needed because a class literal cannot carry a type argument.
     */
    private final Class<UserView<User>> viewClass = (Class) UserView.class;
    private String mail;
    private User user;

    @Before
    public void signedInUser() throws Exception {
        service.setObjectifyDao(new ObjectifyDao<>(User.class));
        // nanoTime keeps each mail unique, so a registration from an earlier test cannot collide
        // with this one.
        mail = "v" + System.nanoTime() + "@mail.example";
        user = signedIn(mail, "secreto1");
        // Clearing the register date lets the view test show that it is filled back in from the
        // account data.
        user.setRegisterDate(null);
        service.save(user);
        UserHolder.edit("project", user, new JSONObject().put("name", "Ana"));
    }

    /** A kind of user of an app's own. */
    @Subclass(index = true)
    public static class Member extends User {
    }

    @Test
    public void loadByOuidAndCount() {
        assertEquals(user.getId(), service.loadByOUID(user.getOuid()).getId());
        assertNull(service.loadByOUID("nadie"));
        // Only the user saved in setup is stored at this point.
        assertEquals(1, service.countAll());

        // an order of classes also takes their subclasses
        ObjectifyService.register(Member.class);
        Member member = new Member();
        member.setOuid("m-1");
        service.save(member);
        service.setOrder(Arrays.asList(User.class));
        assertEquals(member.getId(), service.loadByOUID("m-1").getId());
    }

    @Test
    public void viewTakesMailAndRegisterDateFromTheAccounts() {
        UserView<User> view = service.getView(user.getKey().getString(), viewClass);
        assertEquals(mail, view.getMail());
        assertEquals("Ana", view.getName());
        // the remote register date is saved on the local user
        assertEquals(view.getRegisterDate(), service.load(user.getKey().getString()).getRegisterDate());
        // a second view comes from memcache with the same data
        assertEquals(mail, service.getView(user, viewClass).getMail());
    }

    @Test
    public void jsonViews() throws Exception {
        JSONObject json = service.getJSONView(user.getKey().getString(), viewClass);
        assertEquals(mail, json.getString("mail"));
        assertEquals(user.getOuid(), json.getString("ouid"));
        // a save drops the cached view
        UserHolder.edit("project", user, new JSONObject().put("name", "Eva"));
        // This save after the edit is what drops the cached view, so the next view reads the new
        // name.
        service.save(user);
        assertEquals("Eva", service.getJSONView(user, viewClass).getString("name"));

        User other = new User();
        // register returns JSON whose "ouid" links the new local user to its account.
        other.setOuid(UserHolder.register("project", "w" + mail, "x", "USER", RegisterOption.IGNORE).getString("ouid"));
        service.save(other);
        JSONArray views = service.getJSONViews(user, Arrays.asList(user, other), viewClass);
        assertEquals(2, views.length());
        // Given a viewer and a list of users, getView returns one view for each listed user.
        assertEquals(1, service.getView(user, Arrays.asList(other), viewClass).size());
    }
}
