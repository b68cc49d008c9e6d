/*
 * Runs the generic save, load, list, count and delete operations through ExampleServiceImpl,
 * backed by an ObjectifyDao for Example on the local datastore. The service and the test share the
 * same dao, so counts and property lookups made directly on the dao see what the service saved.
 */
package com.norbebex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.googlecode.objectify.Key;
import com.norbebex.LocalServices;
import com.norbebex.dao.ObjectifyDao;
import com.norbebex.entity.Example;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * EntityServiceImpl over ObjectifyDao on the local datastore, through ExampleServiceImpl.
 */
public class EntityServiceImplTest extends LocalServices {

    private final ExampleServiceImpl service = new ExampleServiceImpl();
    private final ObjectifyDao<Example> dao = new ObjectifyDao<>(Example.class);

    @Before
    public void dao() {
        service.setObjectifyDao(dao);
    }

    /**
     * Turns loaded entities back into keys so that lists can be compared by identity and in order.
     */
    private static List<Key<Example>> keys(List<Example> examples) {
        Key<Example>[] keys = new Key[examples.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = Key.create(examples.get(i));
        }
        return Arrays.asList(keys);
    }

    @Test
    public void saveLoadListCountDelete() throws InterruptedException {
        Key<Example> b = service.save(new Example("b"));
        // Saving a list returns a map keyed by Key, and the test reads c before a, so it relies on
        // the map keeping the input order.
        List<Key<Example>> others = Arrays.asList(service.save(Arrays.asList(new Example("c"), new Example("a"))).keySet().toArray(new Key[0]));
        Key<Example> c = others.get(0), a = others.get(1);

        assertEquals(b, Key.create(service.load(b)));
        assertEquals(b, Key.create(service.load(b.getString())));
        // A blank key string loads null instead of failing.
        assertNull(service.load(" "));
        assertEquals(2, service.load(others).size());

        assertEquals(3, service.list().size());
        // Sorted by message the order is a, b, c, so a limit of 1 at offset 1 gives b.
        assertEquals(Arrays.asList(b), keys(service.list("message", 1, 1)));
        // limit, then offset
        assertEquals(Arrays.asList(c, b), keys(service.list("-message", 2, 0)));
        assertEquals(1, service.list(1, 0).size());
        assertEquals(a, Key.create(dao.getByProperty(Example.Field.MESSAGE, "a")));
        assertEquals(3, dao.count());

        service.delete(b);
        service.delete(others);
        // The deletes may still be pending, so the test waits for outstanding API calls before
        // counting.
        awaitApiCalls();
        assertEquals(0, dao.count());
    }

    @Test
    public void someEspecialMethodOnceAnExampleSaysHello() {
        service.save(new Example("adios"));
        // With only "adios" saved the check is false, and once an Example with the message "hello"
        // exists it is true, with the same empty argument both times.
        assertFalse(service.someEspecialMethod(""));
        service.save(new Example("hello"));
        assertTrue(service.someEspecialMethod(""));
    }
}
