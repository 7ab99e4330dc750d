/*
 * Runs a submission through an ordered chain of checks and stops at the first failure, returning a
 * SubmitResult with a reason and placeholder values for the caller's message. The order is:
 * repository readiness, target name, category, self-report, target online state, account age,
 * detail text, then the rate limiter. On success an id is taken from ReportRepository, an OPEN
 * report is built and stored, and the rate limiter records the attempt. systemGenerated requests
 * skip the readiness, self-report, online, age and rate checks and are not recorded; bypassLimits
 * skips only the age and rate checks. submit is synchronized, so the rate and duplicate checks and
 * the add that follows cannot interleave with another submit call.
 */
package com.valrevo.core;

import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * 举报录入前的校验链：仓库就绪、格式合法、分类可用、非自举、目标可接受、
 * 账号年龄、详情、速率限制。{@link #submit} 是同步方法，并发提交不会产生竞争重复。
 */
public final class ReportSubmissionService {

    /** 提交被拒绝的原因（供调用方分配消息）。 */
    public enum SubmitReason {
        SUCCESS, NOT_READY,
        INVALID_TARGET, CATEGORY_UNKNOWN, CATEGORY_DISABLED,
        SELF_REPORT, REQUIRES_ONLINE, OFFLINE_DISABLED, ACCOUNT_TOO_YOUNG,
        DETAIL_EMPTY, DETAIL_TOO_SHORT, DETAIL_TOO_LONG, DETAIL_ILLEGAL, DETAIL_BLOCKED,
        COOLDOWN, DAILY_LIMIT, SAME_TARGET, DUPLICATE, MAX_OPEN
    }

    /** 一次提交尝试的输入。 */
    public record SubmitRequest(
            UUID reporterId,
            String reporterName,
            UUID targetId,
            String targetName,
            boolean targetOnline,
            // 举报人账号年龄门禁的举报人首次登录时间戳。传 0 跳过门禁。
            long reporterFirstPlayed,
            String category,
            String detail,
            boolean bypassLimits,
            boolean systemGenerated,
            // reporter 挑选出的聊天记录。
            List<ReportChatSelection> chatSelections) {

        /**
         * Null chat selections become an empty list; otherwise an immutable copy is kept.
         */
        public SubmitRequest {
            chatSelections = chatSelections == null ? List.of() : List.copyOf(chatSelections);
        }

        /** 不带 chatSelections 的便捷构造。 */
        public SubmitRequest(UUID reporterId, String reporterName, UUID targetId, String targetName,
                             boolean targetOnline, long reporterFirstPlayed, String category,
                             String detail, boolean bypassLimits, boolean systemGenerated) {
            this(reporterId, reporterName, targetId, targetName, targetOnline, reporterFirstPlayed,
                    category, detail, bypassLimits, systemGenerated, List.of());
        }
    }

    /** 一次提交尝试的结果：成功时携带 {@link Report}，错误时携带原因。 */
    public record SubmitResult(SubmitReason reason, Report report, Map<String, String> placeholders) {
        public SubmitResult {
            placeholders = placeholders == null ? Map.of() : Map.copyOf(placeholders);
        }
        /**
         * Success needs both the SUCCESS reason and a non-null report.
         */
        public boolean success() { return reason == SubmitReason.SUCCESS && report != null; }

        public static SubmitResult error(SubmitReason reason, Map<String, String> placeholders) {
            return new SubmitResult(reason, null, placeholders);
        }
    }

    /** service 读取的策略开关。 */
    public record Settings(
            String serverName,
            boolean blockSelfReport,
            boolean allowOfflineTarget,
            boolean requireTargetOnline,
            int minAccountAgeMinutes) { }

    private final ReportRepository repository;
    private final RateLimiter rateLimiter;
    private final InputValidator validator;
    private final CategoryRegistry categories;
    private final Settings settings;
    private final Clock clock;

    public ReportSubmissionService(ReportRepository repository, RateLimiter rateLimiter,
                                   InputValidator validator, CategoryRegistry categories,
                                   Settings settings, Clock clock) {
        this.repository = repository;
        this.rateLimiter = rateLimiter;
        this.validator = validator;
        this.categories = categories;
        // Default settings block self-reports, allow offline targets, do not require the target to
        // be online, and turn the account-age gate off.
        this.settings = settings == null ? new Settings("", true, true, false, 0) : settings;
        this.clock = clock == null ? Clock.systemDefaultZone() : clock;
    }

    /** 校验并录入一份举报到内存仓库。 */
    public synchronized SubmitResult submit(SubmitRequest request) {
        // A null request is reported as INVALID_TARGET, because there is no separate reason for a
        // missing request.
        if (request == null) {
            return SubmitResult.error(SubmitReason.INVALID_TARGET, Map.of());
        }
        // 仓库未就绪时只放行系统生成的举报。
        if (!repository.isReady() && !request.systemGenerated()) {
            return SubmitResult.error(SubmitReason.NOT_READY, Map.of());
        }

        // 目标名校验。
        String targetName = validator.normalizeName(request.targetName());
        // The normalized name is used for every later step: the placeholders, the self-report
        // check, the rate limiter and the stored report.
        InputValidator.Result nameResult = validator.validatePlayerName(targetName);
        if (!nameResult.valid()) {
            return SubmitResult.error(SubmitReason.INVALID_TARGET, Map.of("player", targetName));
        }

        // 分类。
        String categoryId = request.category() == null ? "" : request.category().trim();
        // Surrounding spaces are trimmed from the category id before lookup, and a null id is
        // looked up as an empty string.
        Optional<ReportCategory> category = categories.find(categoryId);
        if (category.isEmpty()) {
            return SubmitResult.error(SubmitReason.CATEGORY_UNKNOWN, Map.of("category", categoryId));
        }
        if (!category.get().enabled()) {
            return SubmitResult.error(SubmitReason.CATEGORY_DISABLED, Map.of("category", category.get().display()));
        }

        // 自举和目标在线状态（系统生成的举报跳过）。
        boolean samePlayer = request.targetId() != null && request.targetId().equals(request.reporterId());
        // A report counts as a self-report if the UUIDs are equal or the names match ignoring
        // case. A null target id never matches.
        boolean sameName = request.reporterName() != null && request.reporterName().equalsIgnoreCase(targetName);
        if (!request.systemGenerated() && settings.blockSelfReport() && (samePlayer || sameName)) {
            return SubmitResult.error(SubmitReason.SELF_REPORT, Map.of());
        }
        // requireTargetOnline is checked first, so when both settings would reject, the reason is
        // REQUIRES_ONLINE.
        if (!request.systemGenerated() && !request.targetOnline()) {
            if (settings.requireTargetOnline()) {
                return SubmitResult.error(SubmitReason.REQUIRES_ONLINE, Map.of("player", targetName));
            }
            if (!settings.allowOfflineTarget()) {
                return SubmitResult.error(SubmitReason.OFFLINE_DISABLED, Map.of("player", targetName));
            }
        }

        // This single timestamp is used for the age gate and for both time fields of the new
        // report.
        long now = clock.millis();

        // 举报人账号年龄门禁（用 reporterFirstPlayed 算账号年龄）。
        if (!request.systemGenerated() && !request.bypassLimits()
                && settings.minAccountAgeMinutes() > 0 && request.reporterFirstPlayed() > 0L) {
            // The long literal widens the minutes before the multiply, so the result cannot
            // overflow int. 1440 minutes gives 86,400,000 ms.
            long required = settings.minAccountAgeMinutes() * 60_000L;
            // A negative age, meaning a first-played time in the future, passes the gate. With a
            // 30-minute minimum, an account first seen 10 minutes ago has an age of 600,000 ms,
            // below 1,800,000, and is rejected.
            long age = now - request.reporterFirstPlayed();
            if (age >= 0 && age < required) {
                return SubmitResult.error(SubmitReason.ACCOUNT_TOO_YOUNG,
                        Map.of("minutes", String.valueOf(settings.minAccountAgeMinutes())));
            }
        }

        // 详情校验。
        InputValidator.Result detailResult = validator.validateDetail(request.detail());
        // An EMPTY result only fails when there are no chat selections. Every other invalid reason
        // always fails.
        if (!detailResult.valid()) {
            // 允许空详情 + 非空 chatSelections。
            boolean emptyButHasSelections = detailResult.reason() == InputValidator.Reason.EMPTY
                    && !request.chatSelections().isEmpty();
            if (!emptyButHasSelections) {
                SubmitReason reason = switch (detailResult.reason()) {
                    case EMPTY -> SubmitReason.DETAIL_EMPTY;
                    case TOO_SHORT -> SubmitReason.DETAIL_TOO_SHORT;
                    case TOO_LONG -> SubmitReason.DETAIL_TOO_LONG;
                    case BLOCKED_WORD -> SubmitReason.DETAIL_BLOCKED;
                    default -> SubmitReason.DETAIL_ILLEGAL;
                };
                // Every detail error carries the configured min and max lengths and the offending
                // word, whatever the reason.
                Map<String, String> placeholders = new LinkedHashMap<>();
                placeholders.put("min", String.valueOf(validator.settings().detailMinLength()));
                placeholders.put("max", String.valueOf(validator.settings().detailMaxLength()));
                placeholders.put("word", detailResult.word());
                return SubmitResult.error(reason, placeholders);
            }
        }

        // 速率限制检查（除非 bypass）。
        if (!request.systemGenerated() && !request.bypassLimits()) {
            // The limiter gets the repository and the normalized target name, so its checks use
            // stored reports and the same name form that record() later uses.
            RateLimiter.Decision decision = rateLimiter.check(repository,
                    request.reporterId(), targetName);
            if (!decision.isAllowed()) {
                SubmitReason reason = switch (decision.reason()) {
                    case COOLDOWN -> SubmitReason.COOLDOWN;
                    case DAILY_LIMIT -> SubmitReason.DAILY_LIMIT;
                    case SAME_TARGET -> SubmitReason.SAME_TARGET;
                    case DUPLICATE -> SubmitReason.DUPLICATE;
                    case MAX_OPEN -> SubmitReason.MAX_OPEN;
                    case ALLOWED -> SubmitReason.SUCCESS;
                };
                // All three placeholders are always sent, so any rate-limit reason's message can
                // use them.
                return SubmitResult.error(reason, Map.of(
                        "seconds", String.valueOf(decision.seconds()),
                        "limit", String.valueOf(decision.limit()),
                        "id", String.valueOf(decision.duplicateId())));
            }
        }

        // The id is taken only after every check has passed, so a rejected request uses up no id.
        long id = repository.nextId();
        // A null reporter id or name is replaced with a zero-bit UUID or an empty string, and the
        // detail is trimmed. Each new report starts OPEN with NORMAL priority, no evidence, and
        // the chosen chat selections.
        Report report = new Report(
                id, request.reporterId() == null ? new UUID(0L, 0L) : request.reporterId(),
                request.reporterName() == null ? "" : request.reporterName(),
                request.targetId(), targetName,
                category.get().id(),
                request.detail() == null ? "" : request.detail().trim(),
                ReportStatus.OPEN,
                now, now, null, "", 0L,
                null, "", 0L, "",
                "", List.of(), EvidenceMeta.none(),
                request.systemGenerated(), settings.serverName(),
                ReportPriority.NORMAL, 0L, 0L, List.of(), 0L,
                request.chatSelections());

        // The report is stored before the limiter records the attempt. System-generated reports
        // are never recorded.
        repository.add(report);
        if (!request.systemGenerated()) {
            rateLimiter.record(request.reporterId(), targetName);
        }
        return new SubmitResult(SubmitReason.SUCCESS, report, Map.of("id", String.valueOf(id)));
    }
}
