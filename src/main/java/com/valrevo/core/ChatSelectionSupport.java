/*
 * Converts between captured chat samples and the chat selections stored on a report, and tests
 * whether a sample was selected. A selection is compared with a sample by time, message and
 * sender, not by position. So a selection still finds its line after chronological filters or
 * re-sorts the samples.
 */
package com.valrevo.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** 纯转换工具：在聊天采样与举报内的选择快照之间转换。 */
public final class ChatSelectionSupport {
    private ChatSelectionSupport() {
    }

    /** 只按采样下标选择，保留快照顺序并跳过越界/空项。 */
    public static List<ReportChatSelection> fromSamples(List<ChatSample> samples, Set<Integer> indices) {
        if (samples == null || samples.isEmpty() || indices == null || indices.isEmpty()) {
            return List.of();
        }
        List<ReportChatSelection> selections = new ArrayList<>();
        // Walking the samples instead of the index set keeps snapshot order. For example, indices
        // {5, 1} over three samples yield only sample 1, and negative or too-large indices never
        // match.
        for (int index = 0; index < samples.size(); index++) {
            if (indices.contains(index)) {
                ChatSample sample = samples.get(index);
                if (sample != null) {
                    selections.add(ReportChatSelection.of(sample));
                }
            }
        }
        return List.copyOf(selections);
    }

    public static boolean matches(ReportChatSelection selection, ChatSample sample) {
        // Time and message must match exactly; only the sender name ignores case.
        return selection != null
            && sample != null
            && selection.createdAt() == sample.createdAt()
            && selection.message().equals(sample.message())
            && selection.playerName().equalsIgnoreCase(sample.playerName());
    }

    public static boolean isSelected(List<ReportChatSelection> selections, ChatSample sample) {
        if (selections == null || selections.isEmpty() || sample == null) {
            return false;
        }
        for (ReportChatSelection selection : selections) {
            if (matches(selection, sample)) {
                return true;
            }
        }
        return false;
    }

    /** 按发言人过滤并按时间排序；空名称不过滤，匹配不区分大小写。 */
    public static List<ChatSample> chronological(List<ChatSample> samples, String playerName) {
        if (samples == null || samples.isEmpty()) {
            return List.of();
        }
        String wanted = playerName == null ? "" : playerName.trim().toLowerCase(Locale.ROOT);
        List<ChatSample> filtered = new ArrayList<>();
        for (ChatSample sample : samples) {
            if (sample == null) {
                continue;
            }
            // The wanted name is trimmed but sample names are not, so a sample name with
            // surrounding spaces does not match.
            if (wanted.isEmpty() || sample.playerName().toLowerCase(Locale.ROOT).equals(wanted)) {
                filtered.add(sample);
            }
        }
        // List.sort is stable, so samples with equal timestamps keep their input order.
        filtered.sort(Comparator.comparingLong(ChatSample::createdAt));
        return List.copyOf(filtered);
    }
}
