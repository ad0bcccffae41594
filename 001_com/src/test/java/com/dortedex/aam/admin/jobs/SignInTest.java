/*
 * Signs in through the OAuth endpoints and checks what follows. The admin client's cookies work
 * until its token is revoked, a wrong password gets invalid_grant, and five bad bearer tokens
 * leave an IP filter row, read through JdbcTemplate. The ban test clears the loopback address's
 * rows before and after, so it neither starts from nor leaves behind a ban that would block other
 * tests.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.dortedex.aam.admin.ServerTestBase;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Sign-in and sign-out through the IAM, and banning an address after failed logins.
 */
class SignInTest extends ServerTestBase {

    /**
     * Reads and clears the filter rows that the server writes.
     */
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void signInCallAndRevoke() {
        Client client = admin();
        assertThat(client.cookie("access-token")).isNotBlank();
        assertThat(client.cookie("csrf-token")).isNotBlank();
        assertThat(client.get("/webapi/v1/sites").status()).isEqualTo(200);

        // The revoke form carries the access token itself, read from the cookie.
        assertThat(client.form("/oauth/v1/revoke", Map.of("token", client.cookie("access-token"))).status()).isEqualTo(200);
        // Introspections are cached for up to 10 s, so the revoked token stops working within that.
        await().atMost(Duration.ofSeconds(15)).until(() -> client.get("/webapi/v1/sites").status() == 401);
    }

    @Test
    void wrongPasswordIsRefused() {
        // A fresh Client has no cookies, so only the password grant decides the answer.
        Answer answer = new Client().form("/oauth/v1/token", Map.of("grant_type", "password", "username", "admin", "password", "wrong"));
        assertThat(answer.status()).isEqualTo(400);
        assertThat(answer.json().path("error").asText()).isEqualTo("invalid_grant");
    }

    @Test
    void repeatedBadTokensBanTheAddress() {
        jdbc.update("delete from net_ip_filter_rule where srcipaddr = '127.0.0.1'");
        Client stranger = new Client().header("Authorization", "Bearer not-a-token");
        // Each of the five tries must still be answered with 401.
        for (int i = 0; i < 5; i++) {
            assertThat(stranger.get("/webapi/v1/sites").status()).isEqualTo(401);
        }
        // DROP (1) for web traffic from the address; earlier failures of other tests may add more.
        assertThat(jdbc.queryForObject("select count(*) from net_ip_filter_rule where srcipaddr = '127.0.0.1' and dstport = 443 and policy = 1",
                Integer.class)).isPositive();
        // The rows are cleared again so that later requests from this address are not dropped.
        jdbc.update("delete from net_ip_filter_rule where srcipaddr = '127.0.0.1'");
    }
}
