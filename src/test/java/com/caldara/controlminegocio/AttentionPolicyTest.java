/*
 * Plain JUnit checks of AttentionPolicy with no Android runtime, which works because that class
 * uses only java.net, java.security and regex types. Each test pairs inputs that must pass with
 * inputs that must fail, for server-address normalization, private-IPv4 detection, app-page,
 * sales-page and origin matching, scope format and the per-server settings token. Refused inputs
 * are passed as assertion messages, so a failure names the input that slipped through.
 */
package com.caldara.controlminegocio;

import static org.junit.Assert.*;

import org.junit.Test;

/** The server-address and page rules that MainActivity rests on. */
public class AttentionPolicyTest {
    /**
     * Already in normalized form, so the tests can compare normalizeServerUrl output with it
     * directly and build page URLs by appending to it.
     */
    private static final String SERVER = "https://negocio.example/app/";

    @Test
    public void normalizationTakesTheMainHttpsAddressOrALocalHttpOne() {
        assertEquals(SERVER, AttentionPolicy.normalizeServerUrl(" HTTPS://Negocio.EXAMPLE/app "));
        // Plain http is taken here only because 192.168 is a private range; the explicit port is
        // kept and the empty path becomes "/".
        assertEquals("http://192.168.0.10:8080/", AttentionPolicy.normalizeServerUrl("http://192.168.0.10:8080"));
        // Refused in turn: null, blank, no scheme, http to a named host, a non-web scheme, user
        // info, a query, a fragment, no host, and a space that the URI parser rejects.
        for (String refused : new String[]{null, " ", "negocio.example/app", "http://negocio.example/",
                "ftp://negocio.example/", "https://ana@negocio.example/", "https://negocio.example/?a=1",
                "https://negocio.example/#x", "https:///app", "https://neg ocio/"}) {
            assertNull(refused, AttentionPolicy.normalizeServerUrl(refused));
        }
        // Normalizing twice gives the same text, so a saved address can be normalized again on
        // read without changing.
        for (String url : new String[]{SERVER, "http://10.0.0.2:81/a"}) {
            String normalized = AttentionPolicy.normalizeServerUrl(url);
            assertEquals(normalized, AttentionPolicy.normalizeServerUrl(normalized));
        }
    }

    @Test
    public void onlyPrivateIpv4HostsAreLocal() {
        // Both ends of 172.16/12 are included: second octet 16 and 31.
        for (String local : new String[]{"10.1.2.3", "172.16.0.1", "172.31.255.254", "192.168.1.1"}) {
            assertTrue(local, AttentionPolicy.isLocalHttpHost(local));
        }
        // Just outside each range, an octet of 256 that the octet pattern rejects, and a dotted IP
        // followed by more text, which fails because the whole host must match.
        for (String other : new String[]{null, "172.15.0.1", "172.32.0.1", "192.169.0.1", "8.8.8.8",
                "10.0.0.256", "192.168.1.1.example"}) {
            assertFalse(other, AttentionPolicy.isLocalHttpHost(other));
        }
    }

    @Test
    public void appSalesAndOriginChecks() {
        // A path of "/app" with no slash counts as the server itself, and an uppercase host, an
        // explicit default port, a query and a fragment still match.
        for (String app : new String[]{SERVER, "https://negocio.example/app", "https://NEGOCIO.example:443/app/p?x=1#t"}) {
            assertTrue(app, AttentionPolicy.isConfiguredAppUrl(SERVER, app));
        }
        // "/application/" shares the "/app" prefix but not "/app/"; "../admin/" is normalized to
        // "/admin/" before the prefix check; the rest differ in scheme, port or host.
        for (String other : new String[]{null, "https://negocio.example/application/", "https://negocio.example/app/../admin/",
                "http://negocio.example/app/", "https://negocio.example:8443/app/", "https://otro.example/app/"}) {
            assertFalse(other, AttentionPolicy.isConfiguredAppUrl(SERVER, other));
        }
        assertFalse(AttentionPolicy.isConfiguredAppUrl(null, SERVER));

        // The query is not part of the path that is compared, so the remainder is still
        // "sales/new".
        assertTrue(AttentionPolicy.isSalesUrl(SERVER, SERVER + "sales/new?client=4"));
        assertFalse(AttentionPolicy.isSalesUrl(SERVER, SERVER + "sales/new/items"));
        assertFalse(AttentionPolicy.isSalesUrl(SERVER, "https://otro.example/app/sales/new"));

        // An explicit 443 equals the https default; SERVER's path does not take part in the
        // origin.
        assertTrue(AttentionPolicy.sameOrigin(SERVER, "https://negocio.example:443"));
        assertFalse(AttentionPolicy.sameOrigin(SERVER, "http://negocio.example/"));
        assertFalse(AttentionPolicy.sameOrigin(SERVER, "https://negocio.example:444/"));
        assertFalse(AttentionPolicy.sameOrigin(SERVER, null));
    }

    @Test
    public void scopeNamesUserAndBusiness() {
        assertTrue(AttentionPolicy.isValidUserScope("ana@correo.example:kiosco-12"));
        for (String refused : new String[]{null, "  ", "ana", "ana:", " :kiosco", "a:b:c", "ana:kio\nsco",
                "ana:" + "k".repeat(125)}) {
            assertFalse(String.valueOf(refused), AttentionPolicy.isValidUserScope(refused));
        }
    }

    @Test
    public void settingsScopesAreKeptApartPerServer() {
        String first = AttentionPolicy.settingsScope(SERVER);
        // Hex from "%02x" is lowercase, so it fits this pattern; the same server must always give
        // the same token.
        assertTrue(first.matches("[0-9a-z]+"));
        assertEquals(first, AttentionPolicy.settingsScope(SERVER));
        assertNotEquals(first, AttentionPolicy.settingsScope("https://negocio.example/otra/"));
        // A null server gives "none", which no hex digest equals.
        assertNotEquals(first, AttentionPolicy.settingsScope(null));
    }
}
