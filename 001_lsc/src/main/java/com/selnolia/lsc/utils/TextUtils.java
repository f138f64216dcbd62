package com.selnolia.lsc.utils;

import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextUtils {
    private static final Logger log = LogManager.getLogger(TextUtils.class);

    public static String truncate(String str, int length) {
        if (length < 0) {
            throw new RuntimeException("negative length is not allowed. (length=" + length + ")");
        }
        String out;
        if (str.length() <= length) {
            out = str;
        } else {
            out = str.substring(0, length);
        }
        return out;
    }

    public static String truncateWithEllipsis(String input, int maxLength) {
        if (StringUtils.isEmpty(input)) {
            return "";
        }
        StringBuilder output = new StringBuilder(truncate(input, maxLength));
        if (input.length() > maxLength) {
            output.append("&hellip;");
        }
        return output.toString();
    }

    public static String maskControlChars(String message, String replaceStr) {
        message = message.replaceAll("[\u0000-\u0005]", replaceStr); // U+0000-U+0005
        message = message.replaceAll("[\uFFFD-\uFFFF]", replaceStr); // U+FFFD-U+FFFF
        return message;
    }

    public static String stripComments(String code) {
        StringBuilder newCode = new StringBuilder();
        try (StringReader sr = new StringReader(code)) {
            int prev;
            int cur;
            boolean inBlockComment = false;
            boolean inLineComment = false;
            boolean out = true;

            prev = (int) sr.read();
            cur = (int) sr.read();
            while (cur != -1) {
                if (inBlockComment) {
                    if (prev == '*' && cur == '/') {
                        inBlockComment = false;
                        out = false;
                    }
                } else if (inLineComment) {
                    if (cur == '\r') {
                        sr.mark(1);
                        int next = (int) sr.read();
                        if (next != '\n') {
                            sr.reset();
                        }
                        inLineComment = false;
                        out = false;
                    } else if (cur == '\n') {
                        inLineComment = false;
                        out = false;
                    }

                } else {
                    if (prev == '/' && cur == '*') {
                        sr.mark(1);
                        int next = (int) sr.read();
                        if (next != '*') {
                            inBlockComment = true;
                        }
                        sr.reset();
                    } else if (prev == '/' && cur == '/') {
                        inLineComment = true;
                    } else if (out) {
                        newCode.append((char) prev);
                    } else {
                        out = true;
                    }
                }
                prev = cur;
                cur = (int) sr.read();
            }
            if (prev != -1 && out && !inLineComment) {
                newCode.append((char) prev);
            }

        } catch (IOException ioe) {
            log.error(ioe.getMessage(), ioe);
        }
        return newCode.toString();
    }

    public static String escapeHtml(String value) {
        value = value.replaceAll("<", "_");
        value = value.replaceAll(">", "_");
        value = value.replaceAll("\"", "&#034;");
        value = value.replaceAll("'", "&#039;");
        value = value.replaceAll("/", "&#047;");

        return value;
    }

    public static boolean isHexString(String input) {
        if (StringUtils.isAlpha(input)) return false;

        if (input.contains(":")) {
            String[] array = input.split(":");
            for (String item : array) {
                if (item.isEmpty()) return false;

                if (item.length() % 2 != 0) return false;
            }
        }
        if (input.contains(" ")) {
            String[] array = input.split(" ");
            for (String item : array) {
                if (item.isEmpty()) return false;

                if (item.length() % 2 != 0) return false;
            }
        }


        input = input.replaceAll(":", "");
        input = input.replaceAll(" ", "");
        if (input.length() % 2 != 0) return false;

        if (input.matches("-?[0-9a-fA-F]+")) {
            return true;
        } else {
            return false;
        }
    }

    public static String escapeNewlines(String message) {
        if (message == null) return "";
        message = message.replace("\r", "\\r");
        message = message.replace("\n", "\\n");

        return message;
    }

}
