package com.jalderia.upm;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.annotation.Resource;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The real application context against MariaDB, in its own database upm_test.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/upm_test?createDatabaseIfNotExist=true" })
@AutoConfigureMockMvc
public abstract class UpmTestBase {

    @Resource
    protected MockMvc mvc;

    protected MockHttpSession login(String loginName, String password) throws Exception {
        MockHttpSession session = new MockHttpSession();
        mvc.perform(post("/v1.0/login").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"loginName\":\"" + loginName + "\",\"password\":\"" + password + "\"}"))
                .andExpect(status().isOk());
        return session;
    }

    protected MockHttpSession loginAdmin() throws Exception {
        return login("admin", "admin123");
    }
}
