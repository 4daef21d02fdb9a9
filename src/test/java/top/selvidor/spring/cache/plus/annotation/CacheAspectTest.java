/*
 * Starts a Spring Boot context around the nested App, swaps the cache template for a Mockito mock,
 * and checks that each annotation's advice calls the mock with the expected key, value and expiry.
 */
package top.selvidor.spring.cache.plus.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import top.selvidor.spring.cache.plus.client.YangCacheTemplate;

@SpringBootTest
class CacheAspectTest {
    @MockitoBean
    YangCacheTemplate cacheTemplate;

    @Autowired
    App app;

    @Test
    void getReadsHitOrSetsMiss() {
        // Only user:1 is stubbed as present; the mock answers false for user:2, forcing the miss
        // path.
        when(cacheTemplate.exist("user:1")).thenReturn(true);
        when(cacheTemplate.get("user:1")).thenReturn("cached");
        assertEquals("cached", app.get(1));
        // The static counter staying at zero shows the cached hit skipped the method body.
        assertEquals(0, App.calls);
        assertEquals("user2", app.get(2));
        verify(cacheTemplate).set("user:2", "user2", 60, TimeUnit.MINUTES);
    }

    @Test
    void setWritesResult() {
        assertEquals("user3", app.set(3));
        // Without a key expression the key is just the prefix, and the timeout and unit come from
        // the annotation's defaults.
        verify(cacheTemplate).set("users", "user3", -1, TimeUnit.SECONDS);
    }

    @Test
    void delHonoursCondition() {
        // An id of -1 fails the condition, so the advice touches the cache neither before nor
        // after the call.
        app.del(-1);
        verifyNoInteractions(cacheTemplate);
        app.del(4);
        verify(cacheTemplate).del("user:4");
    }

    @SpringBootApplication
    static class App {
        static int calls;

        @CacheGet(prefix = "user:", key = "#id", timeout = 60, timeunit = TimeUnit.MINUTES)
        public String get(int id) {
            calls++;
            return "user" + id;
        }

        @CacheSet(prefix = "users")
        public String set(int id) {
            return "user" + id;
        }

        @CacheDel(prefix = "user:", key = "#id", condition = "#id > 0")
        public void del(int id) {
        }
    }
}
