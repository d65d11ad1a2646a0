/*
 * Drives the login flow through MockMvc: a JSON login with name and password, reading the
 * logged-in user back from the session, logging out, and the 401 answer for requests without a
 * logged-in session. The first test reuses one session object across its calls, so logout's
 * invalidation can be checked on that same object.
 */
package com.jalderia.upm;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

class LoginTest extends UpmTestBase {

    @Test
    void loginSessionUserAndLogout() throws Exception {
        MockHttpSession session = loginAdmin();
        mvc.perform(get("/v1.0/users/session").session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.username").value("admin"));

        mvc.perform(get("/v1.0/logout").session(session)).andExpect(status().isOk());
        // Logout must invalidate the exact session passed in. The next query then sends a fresh,
        // empty session, which must be answered with 401.
        assertTrue(session.isInvalid());
        mvc.perform(get("/v1.0/users/session").session(new MockHttpSession()))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void loginAnswersUserWithRole() throws Exception {
        // A successful login returns the user together with its role, so the role code can be read
        // from the login response itself.
        mvc.perform(post("/v1.0/login").contentType(MediaType.APPLICATION_JSON)
                .content("{\"loginName\":\"admin\",\"password\":\"admin123\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.role.code").value("admin"));
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        // A bad password is answered with 400, a request error, not with the 401 used for missing
        // sessions.
        mvc.perform(post("/v1.0/login").contentType(MediaType.APPLICATION_JSON)
                .content("{\"loginName\":\"admin\",\"password\":\"wrong\"}"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void protectedPathWithoutSessionIs401() throws Exception {
        mvc.perform(get("/v1.0/areas")).andExpect(status().isUnauthorized());
    }
}
