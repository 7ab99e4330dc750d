/*
 * Turns report lifecycle events (created, claimed, closed) into an embed message and posts it as
 * JSON to the configured webhook URL without blocking the caller. Each public event method goes
 * through send(). send() checks the global switch, the per-event switch and the URL, then builds a
 * localized title, content and fields from Messages and posts them with the shared HttpClient.
 * Outcomes are only logged: a send failure or an HTTP status of 400 or above produces a warning,
 * and nothing is returned to the caller.
 */
package com.valrevo.service;

import com.google.gson.Gson;
import com.valrevo.ValreVoPlugin;
import com.valrevo.config.PluginConfig;
import com.valrevo.core.Report;
import com.valrevo.core.ReportStatus;
import com.valrevo.i18n.Messages;
import com.valrevo.webhook.WebhookPayload;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Optional Discord webhook dispatcher. Delivery runs asynchronously. */
public final class WebhookService {
    private final ValreVoPlugin plugin;
    private final Consumer<String> warning;
    private final Gson gson = new Gson();
    /**
     * One client is reused for every request. It has a 10-second connect timeout and follows
     * redirects except from HTTPS to HTTP (Redirect.NORMAL).
     */
    private final HttpClient client;

    public WebhookService(ValreVoPlugin plugin) {
        this.plugin = plugin;
        this.warning = message -> plugin.getLogger().warning("[webhook] " + message);
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * No staff member is involved at creation, so the staff placeholder and field are empty.
     */
    public void created(Report report) { send("created", report, ""); }
    public void claimed(Report report, String staffName) { send("claimed", report, staffName); }
    public void closed(Report report, String staffName) { send("closed", report, staffName); }

    private void send(String event, Report report, String staffName) {
        PluginConfig.Webhook settings = plugin.config().notifications().webhook();
        if (!settings.enabled() || report == null) return;
        // Unknown event names resolve to false and return below. The default branches of the key
        // switches are therefore only reached by "closed".
        boolean enabledForEvent = switch (event) {
            case "created" -> settings.eventCreated();
            case "claimed" -> settings.eventClaimed();
            case "closed" -> settings.eventClosed();
            default -> false;
        };
        if (!enabledForEvent) return;
        if (settings.url() == null || settings.url().isBlank()) return;

        Messages messages = plugin.messages();
        String titleKey = switch (event) {
            case "created" -> "webhook.title-created";
            case "claimed" -> "webhook.title-claimed";
            default -> "webhook.title-closed";
        };
        String contentKey = switch (event) {
            case "created" -> "webhook.content-created";
            case "claimed" -> "webhook.content-claimed";
            default -> "webhook.content-closed";
        };
        // Values substituted into the title and content templates. A null staff name becomes an
        // empty string.
        Map<String, String> placeholders = Map.of(
                "id", String.valueOf(report.id()),
                "target", report.targetName(),
                "reporter", report.reporterName(),
                "category", plugin.categoryDisplay(report.category()),
                "status", messages.plain(statusKey(report.status())),
                "staff", staffName == null ? "" : staffName
        );

        // Every field is inline except the detail, which takes a full row and is left out when
        // blank.
        List<WebhookPayload.Field> fields = new ArrayList<>();
        fields.add(new WebhookPayload.Field(messages.plain("webhook.field-id"), String.valueOf(report.id()), true));
        fields.add(new WebhookPayload.Field(messages.plain("webhook.field-target"), report.targetName(), true));
        fields.add(new WebhookPayload.Field(messages.plain("webhook.field-reporter"), report.reporterName(), true));
        fields.add(new WebhookPayload.Field(messages.plain("webhook.field-category"),
                plugin.categoryDisplay(report.category()), true));
        fields.add(new WebhookPayload.Field(messages.plain("webhook.field-status"),
                messages.plain(statusKey(report.status())), true));
        fields.add(new WebhookPayload.Field(messages.plain("webhook.field-staff"),
                staffName == null ? "" : staffName, true));
        fields.add(new WebhookPayload.Field(messages.plain("webhook.field-server"), report.server(), true));
        if (!report.detail().isBlank()) {
            fields.add(new WebhookPayload.Field(messages.plain("webhook.field-detail"), report.detail(), false));
        }

        // Embed colour as an integer: blue (#3498DB).
        WebhookPayload payload = new WebhookPayload(
                settings.username(),
                settings.avatarUrl(),
                messages.plain(contentKey, placeholders),
                messages.plain(titleKey, placeholders),
                0x3498DB,
                fields
        );
        // Gson serialises the map structure that toMap() builds, not the payload object itself.
        String body = gson.toJson(payload.toMap());
        try {
            // timeoutSeconds bounds the whole request, not just the connection.
            HttpRequest request = HttpRequest.newBuilder(URI.create(settings.url().trim()))
                    .timeout(Duration.ofSeconds(settings.timeoutSeconds()))
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("User-Agent", "ValreVo/1.0")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            // orTimeout allows 2 seconds more than the request timeout (for example, 5 becomes 7)
            // as an outer limit on the future. The response body is discarded because only the
            // status code is checked.
            client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                    .orTimeout(settings.timeoutSeconds() + 2L, TimeUnit.SECONDS)
                    .whenComplete((response, throwable) -> {
                        if (throwable != null) warning.accept("send failed: " + throwable.getMessage());
                        else if (response.statusCode() >= 400) warning.accept("Discord returned HTTP " + response.statusCode());
                    });
        } catch (RuntimeException exception) {
            // URI.create rejects a malformed URL, and HttpRequest.Builder.timeout rejects a zero
            // or negative duration, both with IllegalArgumentException. Catching it here means bad
            // settings only log a warning.
            warning.accept("invalid request: " + exception.getMessage());
        }
    }

    /**
     * A switch expression must cover every ReportStatus constant, so adding a status needs a
     * message key here before the code compiles.
     */
    private String statusKey(ReportStatus status) {
        return switch (status) {
            case OPEN -> "status.open";
            case CLAIMED -> "status.claimed";
            case RESOLVED -> "status.resolved";
            case REJECTED -> "status.rejected";
            case DUPLICATE -> "status.duplicate";
            case AUTO_CLOSED -> "status.auto-closed";
        };
    }
}
