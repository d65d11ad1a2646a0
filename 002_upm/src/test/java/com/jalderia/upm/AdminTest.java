/*
 * Integration tests that drive the /v1.0 admin endpoints through MockMvc, each from its own admin
 * login, creating their own users, roles, groups and dicts under codes from unique. The private
 * helpers post JSON, expect 201 so that a failed setup stops the test there, and hand back the key
 * later requests need: a role code, a group id or a dict code. Beyond the normal paths, the rule
 * tests pin the status codes the API uses. These are 400 for malformed input, 403 for a non-admin
 * and 410 for an unknown code. 409 covers a taken value, a repeated state or a group still in use.
 */
package com.jalderia.upm;

import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONObject;
import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Users, roles, user groups, dicts, operate log and log level, and the rules they rest on.
 */
class AdminTest extends UpmTestBase {

    /**
     * Dicts are addressed by code within a dict type, so the per-code requests below also pass the
     * dict_type_code parameter.
     */
    private static final String DICTS = "/v1.0/dicts";

    /** Performs the request in the session with the JSON body. */
    private ResultActions send(MockHttpServletRequestBuilder req, MockHttpSession s, JSONObject body) throws Exception {
        return mvc.perform(json(req, s, body.toString()));
    }

    /**
     * Level 50 lies inside the range that roleSaveRefusals shows is enforced, where 1 and 100 are
     * refused; the code doubles as the name.
     */
    private String saveRole(MockHttpSession admin, String dataScope) throws Exception {
        String code = unique("r");
        send(post("/v1.0/roles"), admin, new JSONObject().fluentPut("code", code).fluentPut("name", code)
                .fluentPut("level", 50).fluentPut("dataScope", dataScope)).andExpect(status().isCreated());
        return code;
    }

    /** Saves a group and answers its id, looked up in the list answer. */
    private String saveGroup(MockHttpSession admin, String name) throws Exception {
        send(post("/v1.0/groups"), admin, new JSONObject().fluentPut("name", name)).andExpect(status().isCreated());
        // The create answer is not read. Instead the id is found by filtering the list by name, so
        // the name must be unique among groups, and a miss makes ids.get(0) throw
        // IndexOutOfBoundsException.
        String body = mvc.perform(get("/v1.0/groups").session(admin)).andReturn().getResponse().getContentAsString();
        List<String> ids = JsonPath.read(body, "$.data[?(@.name == '" + name + "')].id");
        return ids.get(0);
    }

    private String saveDict(MockHttpSession admin) throws Exception {
        String code = unique("d");
        // Added under data_scope so the code can serve as a role's dataScope; the name N plus the
        // code is what saveAndGetDict checks.
        send(post(DICTS), admin, new JSONObject().fluentPut("dictTypeCode", "data_scope").fluentPut("code", code)
                .fluentPut("name", "N" + code).fluentPut("sequence", 90)).andExpect(status().isCreated());
        return code;
    }

    // ---- users

    @Test
    void listUsers() throws Exception {
        MockHttpSession admin = loginAdmin();
        // registerTenant answers the new username, which is used for the lookups and the login
        // below.
        String name = registerTenant(admin, "pw1");
        mvc.perform(get("/v1.0/users").session(admin)).andExpect(status().isOk())
                .andExpect(jsonPath("$.data[*].username", hasItems("admin", name)));
        // Filtering by username and enabled must narrow the list to exactly this one user.
        mvc.perform(get("/v1.0/users?username=" + name + "&enabled=true").session(admin))
                .andExpect(jsonPath("$.data.length()").value(1)).andExpect(jsonPath("$.data[0].username").value(name));
    }

    @Test
    void registerAndGetUser() throws Exception {
        MockHttpSession admin = loginAdmin();
        String name = registerTenant(admin, "pw1");
        // With no group given, registration is expected to place the tenant in DEFAULT_GROUP with
        // role tenant and enabled. Logging in with pw1 then shows the password was stored in a
        // usable form.
        mvc.perform(get("/v1.0/users/" + name).session(admin)).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.role.code").value("tenant"))
                .andExpect(jsonPath("$.data.group.id").value(DEFAULT_GROUP))
                .andExpect(jsonPath("$.data.enabled").value(true));
        login(name, "pw1");
    }

    @Test
    void ssoRegisterUser() throws Exception {
        MockHttpSession admin = loginAdmin();
        String name = unique("s");
        send(post("/v1.0/users/sso_register"), admin, tenantBody(name, "pw1")).andExpect(status().isCreated());
        mvc.perform(get("/v1.0/users/" + name).session(admin)).andExpect(jsonPath("$.data.username").value(name));
        // like register, for the admin alone
        MockHttpSession tenant = login(registerTenant(admin, "pw1"), "pw1");
        // A tenant asking for the admin role through sso_register is refused with 403.
        send(post("/v1.0/users/sso_register"), tenant, tenantBody(unique("s"), "pw1").fluentPut("role", "admin")).andExpect(status().isForbidden());
    }

    @Test
    void updateUser() throws Exception {
        MockHttpSession admin = loginAdmin();
        String name = registerTenant(admin, "pw1");
        String role = saveRole(admin, "all");
        // The PUT carries only name, company and role, and the GET then checks that all three
        // changed, the role by its code.
        send(put("/v1.0/users/" + name), admin, new JSONObject().fluentPut("name", "Changed")
                .fluentPut("company", "co2").fluentPut("role", role)).andExpect(status().isOk());
        mvc.perform(get("/v1.0/users/" + name).session(admin))
                .andExpect(jsonPath("$.data.name").value("Changed"))
                .andExpect(jsonPath("$.data.company").value("co2"))
                .andExpect(jsonPath("$.data.role.code").value(role));
    }

    @Test
    void changePasswordThenLogin() throws Exception {
        MockHttpSession admin = loginAdmin();
        String name = registerTenant(admin, "pw1");
        send(put("/v1.0/users/" + name + "/pwd"), admin,
                new JSONObject().fluentPut("oldPassword", "pw1").fluentPut("newPassword", "pw2"))
                .andExpect(status().isOk());
        // Success with pw2 is the check that the new password took effect.
        login(name, "pw2");
    }

    @Test
    void resetPasswordThenLogin() throws Exception {
        MockHttpSession admin = loginAdmin();
        String name = registerTenant(admin, "pw1");
        mvc.perform(put("/v1.0/users/" + name + "/reset").session(admin)).andExpect(status().isOk());
        // A reset is expected to set the password to 000000, so that is what this login uses.
        login(name, "000000");
    }

    @Test
    void disableThenEnableUser() throws Exception {
        MockHttpSession admin = loginAdmin();
        String name = registerTenant(admin, "pw1");
        String login = new JSONObject().fluentPut("loginName", name).fluentPut("password", "pw1").toString();
        mvc.perform(put("/v1.0/users/" + name + "/disable").session(admin)).andExpect(status().isOk());
        // A raw POST lets the test expect 403: a disabled user is refused even with the right
        // password.
        mvc.perform(post("/v1.0/login").contentType(MediaType.APPLICATION_JSON).content(login))
                .andExpect(status().isForbidden());
        mvc.perform(put("/v1.0/users/" + name + "/enable").session(admin)).andExpect(status().isOk());
        login(name, "pw1");
    }

    // ---- roles

    @Test
    void listRoles() throws Exception {
        MockHttpSession admin = loginAdmin();
        String code = saveRole(admin, "all");
        // The list must include the seeded admin role as well as the new one.
        mvc.perform(get("/v1.0/roles").session(admin)).andExpect(status().isOk())
                .andExpect(jsonPath("$.data[*].code", hasItems("admin", code)));
    }

    @Test
    void saveAndGetRole() throws Exception {
        MockHttpSession admin = loginAdmin();
        String code = saveRole(admin, "oneself");
        // dataScopeText is resolved from the data_scope dict entry for the role's dataScope code,
        // here oneself.
        mvc.perform(get("/v1.0/roles/" + code).session(admin)).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.level").value(50))
                .andExpect(jsonPath("$.data.dataScopeText").value("仅本人"));
    }

    @Test
    void updateRole() throws Exception {
        MockHttpSession admin = loginAdmin();
        String code = saveRole(admin, "oneself");
        send(put("/v1.0/roles/" + code), admin, new JSONObject().fluentPut("name", "x" + code)
                .fluentPut("level", 60).fluentPut("dataScope", "all")).andExpect(status().isOk());
        mvc.perform(get("/v1.0/roles/" + code).session(admin))
                .andExpect(jsonPath("$.data.name").value("x" + code))
                .andExpect(jsonPath("$.data.level").value(60))
                .andExpect(jsonPath("$.data.dataScope").value("all"));
    }

    @Test
    void removeRole() throws Exception {
        MockHttpSession admin = loginAdmin();
        String code = saveRole(admin, "all");
        // A removed role answers 410 Gone rather than 404 on lookup.
        mvc.perform(delete("/v1.0/roles/" + code).session(admin)).andExpect(status().isNoContent());
        mvc.perform(get("/v1.0/roles/" + code).session(admin)).andExpect(status().isGone());
    }

    // ---- user groups

    @Test
    void saveListAndGetGroup() throws Exception {
        MockHttpSession admin = loginAdmin();
        String name = unique("g");
        String id = saveGroup(admin, name);
        // The third argument places the tenant in the new group, so users[0] exists in the group's
        // detail, with its role nested.
        registerTenant(admin, "pw1", id);
        mvc.perform(get("/v1.0/groups/" + id).session(admin)).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.name").value(name))
                .andExpect(jsonPath("$.data.users[0].role.code").value("tenant"));
    }

    @Test
    void updateGroup() throws Exception {
        MockHttpSession admin = loginAdmin();
        String id = saveGroup(admin, unique("g"));
        // The new name is built from the first 10 characters of the id, which must therefore be at
        // least 10 long.
        send(put("/v1.0/groups/" + id), admin, new JSONObject().fluentPut("name", "x" + id.substring(0, 10))
                .fluentPut("description", "desc")).andExpect(status().isOk());
        mvc.perform(get("/v1.0/groups/" + id).session(admin))
                .andExpect(jsonPath("$.data.name").value("x" + id.substring(0, 10)))
                .andExpect(jsonPath("$.data.description").value("desc"));
    }

    @Test
    void removeGroup() throws Exception {
        MockHttpSession admin = loginAdmin();
        String id = saveGroup(admin, unique("g"));
        // Removal answers 204, and the removed group then answers 410, like a removed role.
        mvc.perform(delete("/v1.0/groups/" + id).session(admin)).andExpect(status().isNoContent());
        mvc.perform(get("/v1.0/groups/" + id).session(admin)).andExpect(status().isGone());
    }

    // ---- dicts and dict types

    @Test
    void listDictTypesAndDicts() throws Exception {
        MockHttpSession admin = loginAdmin();
        // is(List.of(...)) demands exactly one matching type, not just one among several.
        mvc.perform(get("/v1.0/dict_types").param("code", "data_scope").session(admin))
                .andExpect(jsonPath("$.data[*].name", is(List.of("数据范围"))));
        mvc.perform(get(DICTS).param("dict_type_code", "data_scope").session(admin))
                .andExpect(jsonPath("$.data[*].code", hasItems("all", "oneself")));
    }

    @Test
    void saveAndGetDict() throws Exception {
        MockHttpSession admin = loginAdmin();
        String code = saveDict(admin);
        mvc.perform(get(DICTS + "/" + code).param("dict_type_code", "data_scope").session(admin))
                .andExpect(jsonPath("$.data.name").value("N" + code));
        // Cleanup only; its status is not checked.
        mvc.perform(delete(DICTS + "/" + code).param("dict_type_code", "data_scope").session(admin));
    }

    @Test
    void updateDictShowsInRoleText() throws Exception {
        MockHttpSession admin = loginAdmin();
        String code = saveDict(admin);
        String role = saveRole(admin, code);
        // Only the dict's name changes, yet the role list must show the new text, so dataScopeText
        // follows the dict instead of staying as it was when the role was saved.
        send(put(DICTS + "/" + code).param("dict_type_code", "data_scope"), admin,
                new JSONObject().fluentPut("name", "M" + code)).andExpect(status().isOk());
        mvc.perform(get("/v1.0/roles").session(admin))
                .andExpect(jsonPath("$.data[?(@.code == '" + role + "')].dataScopeText", is(List.of("M" + code))));
        // Cleanup removes the role before the dict its dataScope names; neither status is checked.
        mvc.perform(delete("/v1.0/roles/" + role).session(admin));
        mvc.perform(delete(DICTS + "/" + code).param("dict_type_code", "data_scope").session(admin));
    }

    @Test
    void removeDict() throws Exception {
        MockHttpSession admin = loginAdmin();
        String code = saveDict(admin);
        mvc.perform(delete(DICTS + "/" + code).param("dict_type_code", "data_scope").session(admin))
                .andExpect(status().isNoContent());
        mvc.perform(get(DICTS).param("dict_type_code", "data_scope").session(admin))
                .andExpect(jsonPath("$.data[*].code", not(hasItem(code))));
    }

    // ---- operate log and log level

    @Test
    void operateLogListsActions() throws Exception {
        MockHttpSession admin = loginAdmin();
        String name = unique("g");
        saveGroup(admin, name);
        // Filtered by model and user, the new group must show one row with a single action, and
        // every returned row must carry the same model text.
        mvc.perform(get("/v1.0/opelatelog").param("model", "user_group").param("user", "admin").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data[?(@.obj_name == '" + name + "')].action", is(List.of("新增"))))
                .andExpect(jsonPath("$.data[*].model", everyItem(is("用户组"))));
    }

    @Test
    void setLogLevel() throws Exception {
        MockHttpSession admin = loginAdmin();
        try {
            // The level name is given in lower case here and in upper case in the restore, so both
            // spellings are expected to work.
            mvc.perform(put("/v1.0/logs/debug").session(admin)).andExpect(status().isOk());
            assertEquals(Level.DEBUG, LogManager.getRootLogger().getLevel());
        } finally {
            // The root logger is shared by the whole test JVM, so the level is put back even when
            // the assertion fails.
            mvc.perform(put("/v1.0/logs/INFO").session(admin));
        }
    }

    // ---- rules

    @Test
    void registerRefusesMalformedOrTakenValues() throws Exception {
        MockHttpSession admin = loginAdmin();
        String taken = registerTenant(admin, "pw1");
        // The tenant's stored telephone is read back so that the last request can reuse it as a
        // taken value.
        String phone = JsonPath.read(mvc.perform(get("/v1.0/users/" + taken).session(admin)).andReturn()
                .getResponse().getContentAsString(), "$.data.telephone");
        String name = unique("u");
        // Each refused attempt leaves name unregistered, so the final duplicate-phone request can
        // fail only on the phone.
        send(post("/v1.0/users/register"), admin, tenantBody(name, "pw1").fluentPut("telephone", "12345678901"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.msg").value("非有效的手机号"));
        send(post("/v1.0/users/register"), admin, tenantBody(name, "pw1").fluentPut("email", "a@b"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.msg").value("非有效的电子邮件"));
        // Update validates email as register does, so x@ is refused with 400.
        send(put("/v1.0/users/" + taken), admin, new JSONObject().fluentPut("email", "x@"))
                .andExpect(status().isBadRequest());
        send(post("/v1.0/users/register"), admin, tenantBody(taken, "pw1")).andExpect(status().isConflict());
        send(post("/v1.0/users/register"), admin, tenantBody(name, "pw1").fluentPut("telephone", phone))
                .andExpect(status().isConflict());
    }

    @Test
    void changePasswordRefusesSameOrWrongOld() throws Exception {
        MockHttpSession admin = loginAdmin();
        String name = registerTenant(admin, "pw1");
        send(put("/v1.0/users/" + name + "/pwd"), admin,
                new JSONObject().fluentPut("oldPassword", "pw1").fluentPut("newPassword", "pw1"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.msg").value("原密码和新密码不能为相同"));
        send(put("/v1.0/users/" + name + "/pwd"), admin,
                new JSONObject().fluentPut("oldPassword", "bad").fluentPut("newPassword", "pw2"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.msg").value("原密码错误"));
    }

    @Test
    void enableOrDisableInSameStateIsConflict() throws Exception {
        MockHttpSession admin = loginAdmin();
        String name = registerTenant(admin, "pw1");
        // A fresh tenant starts enabled, so enable answers 409; one disable succeeds and a second
        // disable gives 409 again.
        mvc.perform(put("/v1.0/users/" + name + "/enable").session(admin)).andExpect(status().isConflict());
        mvc.perform(put("/v1.0/users/" + name + "/disable").session(admin)).andExpect(status().isOk());
        mvc.perform(put("/v1.0/users/" + name + "/disable").session(admin)).andExpect(status().isConflict());
    }

    @Test
    void nonAdminIsRefusedOnAdminControllers() throws Exception {
        String name = registerTenant(loginAdmin(), "pw1");
        MockHttpSession tenant = login(name, "pw1");
        // Each admin list endpoint refuses the tenant, while reading its own user record still
        // succeeds.
        for (String path : new String[] { "/v1.0/users", "/v1.0/roles", "/v1.0/groups", "/v1.0/dict_types" }) {
            mvc.perform(get(path).session(tenant)).andExpect(status().isForbidden());
        }
        mvc.perform(get("/v1.0/users/" + name).session(tenant)).andExpect(status().isOk());
    }

    @Test
    void oneselfUserListsOnlyOwnRows() throws Exception {
        MockHttpSession admin = loginAdmin();
        String name = registerTenant(admin, "pw1");
        MockHttpSession tenant = login(name, "pw1");
        // hasItem makes sure at least one row comes back, since everyItem alone would pass on an
        // empty list; the admin session sees rows from both users.
        mvc.perform(get("/v1.0/opelatelog").session(tenant))
                .andExpect(jsonPath("$.data[*].user", hasItem(name)))
                .andExpect(jsonPath("$.data[*].user", everyItem(is(name))));
        mvc.perform(get("/v1.0/opelatelog").session(admin))
                .andExpect(jsonPath("$.data[*].user", hasItems(name, "admin")));
    }

    @Test
    void roleSaveRefusals() throws Exception {
        MockHttpSession admin = loginAdmin();
        JSONObject role = new JSONObject().fluentPut("code", unique("r")).fluentPut("name", unique("r"))
                .fluentPut("dataScope", "all");
        // role is one mutable object, so each fluentPut carries into the later requests. Level 1
        // and then level 100 give 400. Level 50 with dataScope nope gives 410. Restoring dataScope
        // all and using code admin gives 409.
        send(post("/v1.0/roles"), admin, role.fluentPut("level", 1)).andExpect(status().isBadRequest());
        send(post("/v1.0/roles"), admin, role.fluentPut("level", 100)).andExpect(status().isBadRequest());
        send(post("/v1.0/roles"), admin, role.fluentPut("level", 50).fluentPut("dataScope", "nope"))
                .andExpect(status().isGone());
        send(post("/v1.0/roles"), admin, role.fluentPut("dataScope", "all").fluentPut("code", "admin"))
                .andExpect(status().isConflict());
    }

    @Test
    void groupWithUsersIsNotRemoved() throws Exception {
        MockHttpSession admin = loginAdmin();
        String id = saveGroup(admin, unique("g"));
        registerTenant(admin, "pw1", id);
        // A group that still holds a user is refused removal with 409.
        mvc.perform(delete("/v1.0/groups/" + id).session(admin)).andExpect(status().isConflict());
    }

    @Test
    void dictSaveRefusals() throws Exception {
        MockHttpSession admin = loginAdmin();
        JSONObject dict = new JSONObject().fluentPut("code", "all").fluentPut("name", unique("n"))
                .fluentPut("sequence", 1);
        // dict is changed in place. Under the unknown type no_type the post gives 410; then under
        // data_scope the code all already exists, which gives 409.
        send(post(DICTS), admin, dict.fluentPut("dictTypeCode", "no_type")).andExpect(status().isGone());
        send(post(DICTS), admin, dict.fluentPut("dictTypeCode", "data_scope")).andExpect(status().isConflict());
    }
}
