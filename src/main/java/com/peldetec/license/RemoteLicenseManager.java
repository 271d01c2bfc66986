/*
 * Decides whether a paid edition may run by regularly asking a remote HTTPS endpoint about a
 * hashed license key and checking the signed reply with LicenseVerifier. The constructor fills in
 * missing license settings in the plugin config and fixes a server id. start then schedules a
 * check on one daemon thread every 60 seconds, and requestCheck reloads the config and queues an
 * extra check. Each check either ends ACTIVE, with an optional expiry timer, or goes through deny,
 * and both outcomes are passed to the plugin through applyLicenseDecision. Status fields are
 * volatile because the license thread writes them while other threads read them.
 */
package com.peldetec.license;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.i18n.LanguageManager;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Controla a licenca remota das edicoes pagas. A edicao FREE nunca faz
 * requests e nao possui dependencia de licenca.
 */
public final class RemoteLicenseManager {

    public static final String DEFAULT_ENDPOINT =
            "https://licenses.example/api/licenses";
    /**
     * Handed to LicenseVerifier in the constructor, which uses it when checking every endpoint
     * reply.
     */
    public static final String PUBLIC_KEY =
            "MCowBQYDK2VwAyEAcutfHM858YUEMm+Hy6Ud9Lhww3BZM3GLJb6Oxy9GHlM=";

    /**
     * Period of the repeating check that start schedules; the first run has no delay.
     */
    private static final long CHECK_INTERVAL_SECONDS = 60L;
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(8);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(12);

    private final StealPeldetecPlugin plugin;
    private final PluginEdition edition;
    private final LicenseVerifier verifier;
    private final HttpClient httpClient;
    private final ScheduledExecutorService executor;
    /**
     * Lets only one check run at a time; runCheck takes it with compareAndSet and releases it in
     * its finally block.
     */
    private final AtomicBoolean checking = new AtomicBoolean(false);

    private final int serverPort;
    private final String pluginName;
    private final String pluginVersion;
    /**
     * Set once in the constructor, so a later edit to license.server-id only takes effect on a new
     * instance.
     */
    private final String serverId;

    /**
     * Both are re-read from config by refreshConfigValues, at construction and again in
     * requestCheck.
     */
    private volatile String licenseKey;
    private volatile String endpoint;
    private volatile LicenseStatus status;
    private volatile String detail;
    private volatile Instant lastCheckedAt;
    private volatile Instant lastSuccessfulAt;
    private volatile Instant expiresAt;
    /**
     * One-shot task that denies the license when it expires; it is always replaced or cleared
     * through cancelExpirationTask.
     */
    private volatile ScheduledFuture<?> expirationTask;

    public RemoteLicenseManager(StealPeldetecPlugin plugin, PluginEdition edition) {
        this.plugin = plugin;
        this.edition = edition;
        this.verifier = new LicenseVerifier(PUBLIC_KEY);
        this.serverPort = Bukkit.getPort();
        this.pluginName = plugin.getDescription().getName();
        this.pluginVersion = plugin.getDescription().getVersion();

        // Missing keys are written first, so loadOrCreateServerId finds a blank server-id,
        // generates a new one and saves the config again.
        ensureConfigKeys();
        this.serverId = loadOrCreateServerId();
        refreshConfigValues();

        this.status = edition.isPaid() ? LicenseStatus.CHECKING : LicenseStatus.FREE;
        this.detail = edition.isPaid()
                ? "Aguardando a primeira verificacao remota."
                : "Edicao FREE ativa.";

        // A daemon thread, so a pending or sleeping check does not keep the JVM alive.
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "dkbrainrot-license");
            thread.setDaemon(true);
            return thread;
        };
        this.executor = Executors.newSingleThreadScheduledExecutor(threadFactory);
        // Redirects are not followed, so a 3xx reply falls into the non-2xx branch of performCheck
        // and is denied as ENDPOINT_ERROR.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    public void start() {
        if (!edition.isPaid()) {
            return;
        }
        // Runs on the single license thread, so scheduled checks, manual checks and the expiry
        // task run one after another and never overlap.
        executor.scheduleAtFixedRate(
                () -> runCheck(null),
                0L,
                CHECK_INTERVAL_SECONDS,
                TimeUnit.SECONDS);
    }

    public void shutdown() {
        // The expiry timer is cancelled before shutdownNow, which tries to interrupt a check in
        // progress; an interrupted send ends in performCheck's catch.
        ScheduledFuture<?> task = expirationTask;
        if (task != null) {
            task.cancel(false);
        }
        executor.shutdownNow();
    }

    public void requestCheck(CommandSender sender) {
        if (!edition.isPaid()) {
            sender.sendMessage(LanguageManager.translateCurrent("\u00a7eA edicao FREE nao usa licenca remota."));
            sendStatus(sender);
            return;
        }

        // Reloading makes a freshly edited license.key or license.endpoint apply to this check.
        plugin.reloadConfig();
        refreshConfigValues();
        sender.sendMessage(LanguageManager.translateCurrent("\u00a7eVerificacao remota iniciada..."));
        // The check runs off the main thread, and its completion moves back to the server main
        // thread before messaging the sender.
        executor.execute(() -> runCheck(() -> runOnMainThread(() -> sendStatus(sender))));
    }

    public void sendStatus(CommandSender sender) {
        sender.sendMessage(LanguageManager.translateCurrent("\u00a76\u00a7lDK PELDETEC - LICENCA"));
        sender.sendMessage(LanguageManager.translateCurrent("\u00a77Edicao: \u00a7f" + edition.name()));
        sender.sendMessage(LanguageManager.translateCurrent("\u00a77Status: " + statusColor() + status.name()));
        sender.sendMessage(LanguageManager.translateCurrent("\u00a77Detalhe: \u00a7f" + detail));
        sender.sendMessage(LanguageManager.translateCurrent("\u00a77Server ID: \u00a7f" + serverId));
        sender.sendMessage(LanguageManager.translateCurrent("\u00a77Plugin/versao: \u00a7f" + pluginName + " " + pluginVersion));
        sender.sendMessage(LanguageManager.translateCurrent("\u00a77Ultima checagem: \u00a7f" + formatInstant(lastCheckedAt)));
        if (lastSuccessfulAt != null) {
            sender.sendMessage(LanguageManager.translateCurrent("\u00a77Ultima validacao: \u00a7f" + formatInstant(lastSuccessfulAt)));
        }
        // Shows "never" for FREE, after any denial, and for an active license with no expiry.
        sender.sendMessage(LanguageManager.translateCurrent("\u00a77Expira: \u00a7f" + (expiresAt == null ? "never" : formatInstant(expiresAt))));
        if (!edition.isPaid()) {
            sender.sendMessage(LanguageManager.translateCurrent("\u00a77Limites FREE: \u00a7e5 bases \u00a77e \u00a7e1 esteira\u00a77."));
        } else {
            sender.sendMessage(LanguageManager.translateCurrent("\u00a77Forcar nova checagem: \u00a7e/roube license check"));
        }
    }

    /** Retorna false apenas quando uma edicao paga nao validou remotamente. */
    public boolean isRemoteAccessAllowed() {
        if (!edition.isPaid()) {
            return true;
        }
        // The volatile is read once so the null test and the comparison see the same value. For
        // example, ACTIVE with an expiry one second past returns false even before the expiry task
        // has run deny.
        Instant expiration = expiresAt;
        return status == LicenseStatus.ACTIVE
                && (expiration == null || Instant.now().isBefore(expiration));
    }

    public String getServerId() {
        return serverId;
    }

    public LicenseStatus getStatus() {
        return status;
    }

    private void runCheck(Runnable completion) {
        // If the guard is already held, the check is skipped, but completion still runs so a
        // waiting sender gets the current status.
        if (!checking.compareAndSet(false, true)) {
            if (completion != null) {
                completion.run();
            }
            return;
        }

        try {
            performCheck();
        } finally {
            checking.set(false);
            if (completion != null) {
                completion.run();
            }
        }
    }

    private void performCheck() {
        // A null or whitespace-only key is denied as MISSING_KEY without any network request.
        String key = licenseKey == null ? "" : licenseKey.trim();
        if (key.isEmpty()) {
            deny(LicenseStatus.MISSING_KEY, "Configure license.key e force uma nova checagem.");
            return;
        }

        try {
            // Only the hash is sent. The same hash, the server id and the plugin name go to the
            // verifier along with the reply body.
            String keyHash = hashKey(key);
            URI requestUri = buildRequestUri(endpoint, keyHash);
            HttpRequest request = HttpRequest.newBuilder(requestUri)
                    .timeout(REQUEST_TIMEOUT)
                    .header("Accept", "application/json")
                    .header("User-Agent", pluginName + "/" + pluginVersion)
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(
                    request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Records when a reply arrived, whatever its outcome; the catch sets it for failed
            // requests.
            lastCheckedAt = Instant.now();

            // Any status outside 200 to 299, for example 404 or 302, is denied.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                deny(LicenseStatus.ENDPOINT_ERROR,
                        "Endpoint respondeu HTTP " + response.statusCode() + ".");
                return;
            }

            LicenseVerifier.VerificationResult result = verifier.verify(
                    response.body(), keyHash, serverId, pluginName, Instant.now());
            // A rejected reply keeps the verifier's message and maps its code to a LicenseStatus.
            if (!result.allowed()) {
                deny(mapStatus(result.code()), result.message());
                return;
            }

            status = LicenseStatus.ACTIVE;
            detail = result.message();
            expiresAt = result.expiresAt();
            lastSuccessfulAt = Instant.now();
            // A null expiry leaves no timer. Otherwise the new timer replaces any earlier one.
            scheduleExpiration(result.expiresAt());
            plugin.applyLicenseDecision(true, detail);
        } catch (Exception e) {
            lastCheckedAt = Instant.now();
            deny(LicenseStatus.ENDPOINT_ERROR,
                    "Falha ao consultar endpoint: " + e.getClass().getSimpleName() + ".");
        }
    }

    /**
     * Logs a warning only when the status or reason changes, so a failure repeating every 60
     * seconds is logged once. applyLicenseDecision(false, ...) is still called on every denial.
     */
    private void deny(LicenseStatus newStatus, String reason) {
        LicenseStatus previousStatus = status;
        String previousDetail = detail;
        cancelExpirationTask();
        status = newStatus;
        detail = reason;
        // With no expiry, isRemoteAccessAllowed then depends on status alone.
        expiresAt = null;

        if (previousStatus != newStatus || !Objects.equals(previousDetail, reason)) {
            plugin.getLogger().warning("Licenca " + newStatus.name() + ": " + reason);
        }
        plugin.applyLicenseDecision(false, reason);
    }

    private void scheduleExpiration(Instant expiration) {
        cancelExpirationTask();
        if (expiration == null) {
            return;
        }
        // A past expiry is clamped to zero, so deny runs at once; an expiry 90 seconds ahead gives
        // a delay of 90000 ms.
        long delayMillis = Math.max(0L, Duration.between(Instant.now(), expiration).toMillis());
        expirationTask = executor.schedule(() -> {
            lastCheckedAt = Instant.now();
            deny(LicenseStatus.EXPIRED, "Licenca expirada.");
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private void cancelExpirationTask() {
        ScheduledFuture<?> task = expirationTask;
        // The field is read and cleared before cancelling, so it never keeps a task that was
        // already cancelled.
        expirationTask = null;
        if (task != null) {
            task.cancel(false);
        }
    }

    private URI buildRequestUri(String configuredEndpoint, String keyHash) {
        // A null or blank configured endpoint falls back to DEFAULT_ENDPOINT.
        URI base = URI.create(configuredEndpoint == null || configuredEndpoint.isBlank()
                ? DEFAULT_ENDPOINT
                : configuredEndpoint.trim());
        // Any scheme other than HTTPS throws, and performCheck's catch turns that into
        // ENDPOINT_ERROR.
        if (!"https".equalsIgnoreCase(base.getScheme())) {
            throw new IllegalArgumentException("license.endpoint deve usar HTTPS");
        }

        // Uses & when the endpoint already has a query, so a base ending in "?x=1" becomes
        // "?x=1&plugin=...".
        String separator = base.getRawQuery() == null ? "?" : "&";
        String query = "plugin=" + encode(pluginName)
                + "&version=" + encode(pluginVersion)
                + "&keyHash=" + encode(keyHash)
                + "&serverId=" + encode(serverId)
                + "&port=" + serverPort;
        return URI.create(base.toASCIIString() + separator + query);
    }

    private String loadOrCreateServerId() {
        String configured = plugin.getConfig().getString("license.server-id", "");
        // A blank id, such as the empty string that ensureConfigKeys writes, leads to a generated
        // id.
        if (configured != null && !configured.isBlank()) {
            return configured.trim();
        }

        // Saved to config so the same id is reused after a restart.
        String generated = "srv-" + UUID.randomUUID();
        plugin.getConfig().set("license.server-id", generated);
        plugin.saveConfig();
        plugin.getLogger().info("Server ID da licenca gerado: " + generated);
        return generated;
    }

    /**
     * Adds only missing keys and leaves existing values alone, even blank ones. The config is
     * saved only when a key was added.
     */
    private void ensureConfigKeys() {
        boolean changed = false;
        if (!plugin.getConfig().isSet("license.key")) {
            plugin.getConfig().set("license.key", "");
            changed = true;
        }
        if (!plugin.getConfig().isSet("license.endpoint")) {
            plugin.getConfig().set("license.endpoint", DEFAULT_ENDPOINT);
            changed = true;
        }
        if (!plugin.getConfig().isSet("license.server-id")) {
            plugin.getConfig().set("license.server-id", "");
            changed = true;
        }
        if (changed) {
            plugin.saveConfig();
        }
    }

    private void refreshConfigValues() {
        licenseKey = plugin.getConfig().getString("license.key", "");
        endpoint = plugin.getConfig().getString("license.endpoint", DEFAULT_ENDPOINT);
    }

    /**
     * Takes the SHA-256 of the UTF-8 key and encodes it as URL-safe Base64 without padding, so the
     * 32-byte digest gives 43 characters.
     */
    public static String hashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 indisponivel", e);
        }
    }

    private static String encode(String value) {
        // URLEncoder turns spaces into "+", so the replace gives "%20"; "My Plugin" becomes
        // "My%20Plugin". A literal "+" is already encoded as "%2B", so the replace does not affect
        // it.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String formatInstant(Instant instant) {
        // A null instant prints "nunca". ISO_INSTANT prints UTC text.
        return instant == null ? "nunca" : DateTimeFormatter.ISO_INSTANT.format(instant);
    }

    private String statusColor() {
        // FREE and ACTIVE share one color, CHECKING gets another, and every other status gets a
        // third.
        return switch (status) {
            case FREE, ACTIVE -> "\u00a7a";
            case CHECKING -> "\u00a7e";
            default -> "\u00a7c";
        };
    }

    private LicenseStatus mapStatus(LicenseVerifier.ResultCode resultCode) {
        // An enum switch expression with no default must list every constant, so adding a
        // ResultCode without a case here stops compilation.
        return switch (resultCode) {
            case ACTIVE -> LicenseStatus.ACTIVE;
            case NOT_FOUND -> LicenseStatus.NOT_FOUND;
            case WRONG_PLUGIN -> LicenseStatus.WRONG_PLUGIN;
            case BLOCKED -> LicenseStatus.BLOCKED;
            case EXPIRED -> LicenseStatus.EXPIRED;
            case SERVER_NOT_ALLOWED -> LicenseStatus.SERVER_NOT_ALLOWED;
            case INVALID_SIGNATURE -> LicenseStatus.INVALID_SIGNATURE;
            case INVALID_RESPONSE -> LicenseStatus.INVALID_RESPONSE;
        };
    }

    private void runOnMainThread(Runnable runnable) {
        // Once the plugin is disabled, no task is queued and the sender gets no status reply.
        if (!plugin.isEnabled()) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, runnable);
    }

    /**
     * FREE appears only in the free edition and CHECKING only before the first paid check ends.
     * Every other status is set by a check or by the expiry timer.
     */
    public enum LicenseStatus {
        FREE,
        CHECKING,
        ACTIVE,
        MISSING_KEY,
        NOT_FOUND,
        WRONG_PLUGIN,
        BLOCKED,
        EXPIRED,
        SERVER_NOT_ALLOWED,
        INVALID_SIGNATURE,
        INVALID_RESPONSE,
        ENDPOINT_ERROR
    }
}
