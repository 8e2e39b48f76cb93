/*
 * Records an order's status change from the command line and prints the order's history, first in
 * full and then as one page. The runner puts a signed-in user into the security context before it
 * calls the annotated service method, so the recorded entry has an initiator. The annotations on
 * Order make its id the identity and keep only its status as logged data. The history is then read
 * back through ActivityStorage under the identity built from that id and the Order type.
 */
package com.obmedex.example;

import com.obmedex.activity.data.ActivityLog;
import com.obmedex.activity.data.ActivityLogIdentity;
import com.obmedex.activity.data.ActivityLogMap;
import com.obmedex.activity.entity.ActivityEntity;
import com.obmedex.activity.entity.ActivityIdentity;
import com.obmedex.activity.storage.ActivityStorage;
import com.obmedex.activity.storage.DefaultPage;
import com.obmedex.activity.storage.DefaultPageable;

import java.util.List;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Service;

/**
 * Usage: {@code <user> <orderId> <status> [comment]}. Records the status change as that user, then
 * prints the order's whole history and its first page.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    // Only the status goes into the log; the card number stays out.
    @ActivityLogIdentity("id")
    @ActivityLogMap({"status"})
    public record Order(String id, String status, String cardNumber) {
    }

    @Service
    public static class OrderService {
        /**
         * The body is empty because the entry is written around the call by the annotation, whose
         * expressions name the method's parameters; the tests show nothing is written when the
         * method throws.
         */
        @ActivityLog(entity = "#order", data = "#order", comment = "#comment")
        public void changeStatus(Order order, String comment) {
        }
    }

    @Bean
    CommandLineRunner run(OrderService orders, ActivityStorage storage) {
        return args -> {
            // With fewer than three arguments it prints the usage and returns before anything is
            // recorded.
            if (args.length < 3) {
                System.err.println("usage: <user> <orderId> <status> [comment]");
                return;
            }
            // What the application's own sign-in would leave in the context.
            User user = new User(args[0], "", List.of());
            // The principal set here is what the entry records as its initiator; the tests show a
            // User is stored as its username alone.
            SecurityContextHolder.getContext().setAuthentication(
                    new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));

            // The card number is passed in, but the map annotation keeps only status in the data;
            // without a fourth argument the comment is null.
            orders.changeStatus(new Order(args[1], args[2], "4111 1111 1111 1111"), args.length > 3 ? args[3] : null);

            // Order.class is the type because the identity annotation on Order names no other
            // type.
            ActivityIdentity identity = new ActivityIdentity(args[1], Order.class);
            System.out.println("History of order " + args[1] + ", newest first:");
            // This list comes newest first.
            storage.findAll(identity).forEach(ExampleApplication::print);

            // The offset follows from the page number and size: page 1 of size 2 gives (1 - 1) * 2
            // = 0, and page 2 would give 2.
            int number = 1, size = 2;
            // The cast relies on the storage returning a DefaultPage, which carries the items and
            // the totals.
            DefaultPage<ActivityEntity> page = (DefaultPage<ActivityEntity>) storage.findAll(identity,
                    new DefaultPageable().setPageNumber(number).setPageSize(size).setOffset((number - 1) * size));
            System.out.println("Page " + number + " of " + page.getTotalPages() + " (" + page.getTotalElements()
                    + " entries, " + size + " a page):");
            page.getItems().forEach(ExampleApplication::print);
        };
    }

    /**
     * One entry per line with its fields two spaces apart; a missing comment prints as null.
     */
    private static void print(ActivityEntity entry) {
        System.out.println("  " + entry.createdAt() + "  " + entry.initiator() + "  " + entry.type() + "  "
                + entry.data() + "  " + entry.comment());
    }
}
