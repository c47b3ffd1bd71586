/*
 * The server-address and page rules that MainActivity rests on: which addresses may be saved as
 * the server, which pages count as the app's own (and so get the bridge), which one is the sales
 * page, which origins match, which attention scopes are valid, and how each server's attention
 * settings get a preferences file of their own.
 */
package com.caldara.controlminegocio;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

public final class AttentionPolicy {
    private static final String SALES_PATH = "sales/new";
    private static final int MAX_SCOPE_LENGTH = 128;
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final Pattern IPV4 = Pattern.compile(OCTET + "\\." + OCTET + "\\." + OCTET + "\\." + OCTET);

    private AttentionPolicy() { }

    /**
     * The server address as it is saved: scheme and host in lower case, the port only when given,
     * and a path that ends in '/', so that "sales/new" can be appended. Only https is taken, or
     * http to a local-network IP; an address with a user, a query or a fragment, without a host,
     * blank or unparseable gives null. A normalized address normalizes to itself.
     */
    public static String normalizeServerUrl(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        URI uri = parse(value.trim());
        if (uri == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null) return null;
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme) && !("http".equals(scheme) && isLocalHttpHost(host))) return null;
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (!path.endsWith("/")) path += "/";
        return scheme + "://" + host + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + path;
    }

    /**
     * True for an IPv4 literal in a private range (10/8, 172.16/12, 192.168/16): the only hosts
     * that plain HTTP may reach.
     */
    public static boolean isLocalHttpHost(String host) {
        if (host == null || !IPV4.matcher(host).matches()) return false;
        String[] parts = host.split("\\.");
        int first = Integer.parseInt(parts[0]);
        int second = Integer.parseInt(parts[1]);
        return first == 10 || (first == 172 && second >= 16 && second <= 31)
                || (first == 192 && second == 168);
    }

    /**
     * True when url is an http(s) page of the server's origin whose path is the server's path or
     * lies under it.
     */
    public static boolean isConfiguredAppUrl(String server, String url) {
        return pathUnder(server, url) != null;
    }

    /**
     * True when url is the server's sales page, "&lt;server&gt;sales/new", with or without a
     * query.
     */
    public static boolean isSalesUrl(String server, String url) {
        String rest = pathUnder(server, url);
        return SALES_PATH.equals(rest) || (SALES_PATH + "/").equals(rest);
    }

    /**
     * True when both addresses have the same scheme, host and port (a missing port counts as the
     * scheme's default).
     */
    public static boolean sameOrigin(String server, String url) {
        URI first = server == null ? null : parse(server);
        URI second = url == null ? null : parse(url);
        return first != null && second != null
                && first.getScheme().equalsIgnoreCase(second.getScheme())
                && first.getHost().equalsIgnoreCase(second.getHost())
                && port(first) == port(second);
    }

    /**
     * A valid scope has the form "user:business": two non-blank parts around one ':', at most 128
     * characters in all, with no control characters.
     */
    public static boolean isValidUserScope(String scope) {
        if (scope == null || scope.length() > MAX_SCOPE_LENGTH) return false;
        for (int i = 0; i < scope.length(); i++) {
            if (Character.isISOControl(scope.charAt(i))) return false;
        }
        int separator = scope.indexOf(':');
        return separator >= 0 && separator == scope.lastIndexOf(':')
                && !scope.substring(0, separator).trim().isEmpty()
                && !scope.substring(separator + 1).trim().isEmpty();
    }

    /**
     * A file-name-safe token for the server's attention settings: the hex SHA-256 of the address,
     * or "none" without a server.
     */
    public static String settingsScope(String server) {
        if (server == null) return "none";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(server.getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder();
            for (byte b : digest) token.append(String.format(Locale.ROOT, "%02x", b));
            return token.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * The part of url's normalized path below the server's path ("" at the server itself), or
     * null when url is no http(s) page of that server.
     */
    private static String pathUnder(String server, String url) {
        String base = normalizeServerUrl(server);
        URI page = url == null ? null : parse(url);
        if (base == null || page == null || !sameOrigin(base, url)) return null;
        String path = page.normalize().getRawPath();
        String basePath = URI.create(base).getRawPath();
        if ((path + "/").equals(basePath)) return "";
        return path.startsWith(basePath) ? path.substring(basePath.length()) : null;
    }

    /**
     * An absolute http(s) URI with a host, or null.
     */
    private static URI parse(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            boolean web = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
            return web && uri.getHost() != null && !uri.getHost().isEmpty() ? uri : null;
        } catch (URISyntaxException error) {
            return null;
        }
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
