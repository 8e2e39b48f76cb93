/*
 * Tests the activity log end to end by calling an annotated Orders bean and reading the entries
 * back through ActivityStorage from the shared database. Each Order gets a random id, and the
 * other tests use random ids too, so one test's entries never show up in another's queries. signIn
 * puts alice into the security context before every test, and the initiator assertions depend on
 * that. The tests cover the auto-configured beans and how an application replaces them, recording
 * on a normal return, writing nothing on an exception or a null value, how identities are derived,
 * whole serialization, ordering and paging, and a second table.
 */
package com.obmedex.activity;

import com.obmedex.activity.data.ActivityDataMapper;
import com.obmedex.activity.data.ActivityLog;
import com.obmedex.activity.data.ActivityLogIdentity;
import com.obmedex.activity.data.ActivityLogMap;
import com.obmedex.activity.entity.ActivityEntity;
import com.obmedex.activity.entity.ActivityIdentity;
import com.obmedex.activity.storage.ActivityStorage;
import com.obmedex.activity.storage.DefaultPage;
import com.obmedex.activity.storage.DefaultPageable;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;

/**
 * Runs against the PostgreSQL of src/test/resources/application.properties. No class here is a
 * component, since AutoConfig scans this package.
 */
@SpringBootTest(classes = ActivityLogTest.App.class)
class ActivityLogTest {

    /**
     * Orders is imported directly because no class here is a component for scanning to find.
     */
    @EnableAutoConfiguration
    @Import(Orders.class)
    static class App {
    }

    /**
     * Only status is mapped, so the logged data leaves out id and secret; the recording test
     * expects exactly {"status":"NEW"}.
     */
    @ActivityLogIdentity("id")
    @ActivityLogMap({"status"})
    public static class Order {
        private final String id = UUID.randomUUID().toString();
        private final String status;
        private final String secret = "left out";

        Order(String status) {
            this.status = status;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * The identity joins id and tenant with a space and files the entry under Order, so id X with
     * tenant 7 is stored as "X 7".
     */
    @ActivityLogIdentity(value = {"id", "tenant"}, type = Order.class)
    public record Line(String id, int tenant) {
    }

    static class Orders {
        @ActivityLog(entity = "#order", data = "#order", comment = "#comment")
        public void update(Order order, String comment) {
        }

        /**
         * There is no entity expression, yet the test finds the entry under the returned order's
         * identity; type replaces the default, which the update entry shows is the method name.
         */
        @ActivityLog(data = "returnObject", type = "created")
        public Order create(String status) {
            return new Order(status);
        }

        @ActivityLog(entity = "#order", data = "#order")
        public void fail(Order order) {
            throw new IllegalArgumentException("refused");
        }

        /**
         * Accepts any entity and data, so the tests can pass plain strings, maps, Line records or
         * null.
         */
        @ActivityLog(entity = "#entity", data = "#data")
        public void note(Object entity, Object data) {
        }
    }

    @Autowired
    Orders orders;
    @Autowired
    ActivityStorage storage;
    @Autowired
    ActivityDataMapper dataMapper;
    @Autowired
    ActivityLogAspect aspect;
    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    ObjectMapper objectMapper;

    @BeforeEach
    void signIn() {
        // The principal is a User, which the initiator assertions expect to see stored as
        // {"username":"alice"}.
        SecurityContextHolder.getContext().setAuthentication(
                new TestingAuthenticationToken(new User("alice", "", List.of()), null));
    }

    /**
     * Builds the same identity the annotation gives an Order, its id under Order.class.
     */
    private static ActivityIdentity identity(Order order) {
        return new ActivityIdentity(order.getId(), Order.class);
    }

    @Test
    void autoConfigurationSuppliesBeansAnApplicationMayReplace() {
        assertThat(aspect).isNotNull();
        assertThat(storage).isInstanceOf(JdbcActivityStorage.class);
        assertThat(dataMapper).isInstanceOf(SimpleActivityDataMapper.class);

        ActivityStorage ownStorage = mock(ActivityStorage.class);
        ActivityDataMapper ownMapper = mock(ActivityDataMapper.class);
        // A separate context holding only Jackson and AutoConfig, with the application's own
        // storage and mapper registered, checks that these replace the defaults while the aspect
        // is still created.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(JacksonAutoConfiguration.class, AutoConfig.class))
                .withBean(ActivityStorage.class, () -> ownStorage)
                .withBean(ActivityDataMapper.class, () -> ownMapper)
                .run(context -> {
                    assertThat(context).hasSingleBean(ActivityLogAspect.class);
                    assertThat(context.getBean(ActivityStorage.class)).isSameAs(ownStorage);
                    assertThat(context.getBean(ActivityDataMapper.class)).isSameAs(ownMapper);
                });
    }

    @Test
    void recordsOneEntryWhenTheMethodReturns() {
        Order order = new Order("NEW");
        orders.update(order, "first");

        List<ActivityEntity> entries = storage.findAll(identity(order));
        assertThat(entries).hasSize(1);
        ActivityEntity entry = entries.get(0);
        assertThat(entry.type()).isEqualTo("update");
        assertThat(entry.comment()).isEqualTo("first");
        // Of the User, only the username goes into the initiator.
        assertThat(entry.initiator().toString()).isEqualTo("{\"username\":\"alice\"}");
        assertThat(entry.data().toString()).isEqualTo("{\"status\":\"NEW\"}");

        // The entry of create is found through the order that create returned.
        Order created = orders.create("DRAFT");
        entry = storage.findAll(identity(created)).get(0);
        assertThat(entry.type()).isEqualTo("created");
        // Without a comment expression the comment stays null.
        assertThat(entry.comment()).isNull();
    }

    @Test
    void recordsNothingWhenTheMethodThrowsOrAValueIsNull() {
        Order order = new Order("NEW");
        // The method's own exception reaches the caller unchanged.
        assertThatThrownBy(() -> orders.fail(order)).isInstanceOf(IllegalArgumentException.class);
        // A null entity or null data fails with IllegalStateException, and the check below
        // confirms nothing was stored for the order.
        assertThatThrownBy(() -> orders.update(null, "x")).isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> orders.note(order, null)).isInstanceOf(IllegalStateException.class);
        assertThat(storage.findAll(identity(order))).isEmpty();
    }

    @Test
    void identityJoinsDeclaredPropertiesElseUsesToString() {
        String id = UUID.randomUUID().toString();
        // The id and tenant 7 are joined into "<id> 7", and the entry is typed as Order rather
        // than Line.
        orders.note(new Line(id, 7), "line");
        assertThat(storage.findAll(new ActivityIdentity(id + " 7", Order.class))).hasSize(1);

        // A String carries no identity annotation, so its toString becomes the id and String.class
        // the type.
        orders.note(id, "plain");
        assertThat(storage.findAll(new ActivityIdentity(id, String.class))).hasSize(1);
    }

    @Test
    void initiatorAndDataOtherThanMappedOrUserDetailsAreWhole() {
        // The principal here is a Map, not UserDetails, so the initiator is stored whole, just as
        // the unmapped data Map is.
        SecurityContextHolder.getContext().setAuthentication(
                new TestingAuthenticationToken(Map.of("name", "bob"), null));
        String id = UUID.randomUUID().toString();
        orders.note(id, Map.of("status", "PAID"));

        ActivityEntity entry = storage.findAll(new ActivityIdentity(id, String.class)).get(0);
        assertThat(entry.initiator().toString()).isEqualTo("{\"name\":\"bob\"}");
        assertThat(entry.data().toString()).isEqualTo("{\"status\":\"PAID\"}");
    }

    @Test
    void historyComesNewestFirstAndInPages() {
        Order order = new Order("NEW");
        orders.update(order, "1");
        orders.update(order, "2");
        orders.update(order, "3");

        assertThat(storage.findAll(identity(order))).extracting(ActivityEntity::comment)
                .containsExactly("3", "2", "1");

        // Page 2 of size 2 begins at offset 2, so it holds only the oldest entry, "1"; with 3
        // entries that makes ceil(3 / 2) = 2 pages.
        DefaultPage<ActivityEntity> page = (DefaultPage<ActivityEntity>) storage.findAll(identity(order),
                new DefaultPageable().setPageNumber(2).setPageSize(2).setOffset(2));
        assertThat(page.getItems()).extracting(ActivityEntity::comment).containsExactly("1");
        assertThat(page.getTotalPages()).isEqualTo(2);
        assertThat(page.getTotalElements()).isEqualTo(3);
    }

    @Test
    void storesInAnotherTableThroughSetTableName() {
        // The archive table copies the activity table's structure, and IF NOT EXISTS lets the test
        // run again on the same database.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS activity_archive (LIKE activity INCLUDING ALL)");
        JdbcActivityStorage archive = new JdbcActivityStorage(jdbcTemplate, objectMapper);
        archive.setTableName("activity_archive");
        Order order = new Order("NEW");
        // The mapper builds the entity directly, with no aspect involved, using type "archived"
        // and no comment.
        archive.save(dataMapper.map(identity(order), "archived", order, null));

        assertThat(archive.findAll(identity(order))).hasSize(1);
        // The default storage's table gets nothing from the archive's save.
        assertThat(storage.findAll(identity(order))).isEmpty();
    }
}
