package com.valvidex;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class Utils {
    private static final Logger logger = Logger.getLogger(Utils.class.getName());

    /**
     * Keeps the digits only and puts "+" before them, so "+1 (415) 555-2671" and "14155552671"
     * both give "+14155552671".
     */
    public static String formatPhoneNumber(String phoneNumber) {
        return "+" + phoneNumber.replaceAll("[^0-9]", "");
    }

    /**
     * A form body: keys and values URL-encoded in UTF-8, joined with "&".
     */
    public static String urlEncodeMap(Map<String, String> params) {
        return params.entrySet().stream()
            .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
            .collect(Collectors.joining("&"));
    }

    public static class MetricInfo {
        private final Date timestamp;
        private final String sessionId;
        private final String metricName;
        private final String api;
        private final String clientId;
        private final String operator;

        public MetricInfo(Date timestamp, String sessionId, String metricName, String api, String clientId, String operator) {
            this.timestamp = timestamp;
            this.sessionId = sessionId;
            this.metricName = metricName;
            this.api = api;
            this.clientId = clientId;
            this.operator = operator;
        }
    }

    /**
     * No metrics address is configured, so each metric is written as one log line.
     */
    public static void reportMetric(MetricInfo metric) {
        logger.info(String.format("metric=\"%s\" api=%s session=%s client=%s operator=%s time=%s",
            metric.metricName, metric.api, metric.sessionId, metric.clientId, metric.operator,
            metric.timestamp.toInstant()));
    }
}
