package com.alrania.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * X ve m3u8 bağlantılarını normalleştirir, sınıflandırır ve kısa etiketler üretir.
 */
public final class LinkUtil {

    private static final Pattern URL_IN_TEXT = Pattern.compile(
            "(https?://\\S+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern HANDLE =
            Pattern.compile("^@?([A-Za-z0-9_]{1,15})$");

    private static final Pattern STATUS_ID =
            Pattern.compile("^\\d{8,25}$");

    private static final Pattern WATCHABLE = Pattern.compile(
            "^https://(www\\.)?x\\.com/("
            + "i/broadcasts/[^/?#]+|i/spaces/[^/?#]+|[^/?#]+/status/\\d+|i/status/\\d+|i/web/status/\\d+)"
            + ".*", Pattern.CASE_INSENSITIVE);

    private LinkUtil() {}

    /** Girdiyi https bağlantısına normalleştirir; null ya da boş girdide {@code null} döndürür. */
    public static String normalize(String input) {
        if (input == null) return null;
        String s = input.trim();
        if (s.isEmpty()) return null;

        // «Link: https://x.com/... burada» gibi yapıştırılmış cümleleri içinden söker.
        Matcher in = URL_IN_TEXT.matcher(s);
        if (in.find()) s = in.group(1);

        // Sonda kalan noktalama işaretlerini at.
        while (s.length() > 0 && ".,;)]}>\"'".indexOf(s.charAt(s.length() - 1)) >= 0) s = s.substring(0, s.length() - 1);

        // Bir tanıtıcı/durum numarası X bağlantısına dönüşür.
        Matcher hm = HANDLE.matcher(s);
        if (hm.matches() && !s.matches("^\\d+$")) return "https://x.com/" + hm.group(1);
        if (STATUS_ID.matcher(s).matches()) return "https://x.com/i/status/" + s;

        // Şemayı https yap ve X yansıma alan adlarını x.com'a çevir.
        if (!s.toLowerCase().startsWith("http://") && !s.toLowerCase().startsWith("https://")) s = "https://" + s;

        s = s.replaceFirst("(?i)^http://", "https://");
        s = s.replaceFirst("(?i)^https://(www\\.|mobile\\.|m\\.)?(twitter|x|vxtwitter|fxtwitter|fixupx|fixvx)\\.com", "https://x.com");
        s = s.replaceFirst("(?i)^https://(www\\.|mobile\\.)x\\.com", "https://x.com");

        // x.com bağlantılarında sorgu kısmı atılır; diğer bağlantılar (ör. m3u8) olduğu gibi kalır.
        if (s.startsWith("https://x.com/")) {
            int q = s.indexOf('?');
            if (q > 0) s = s.substring(0, q);
        }
        return s;
    }

    /** HLS (m3u8) bağlantısı mı? */
    public static boolean isM3u8(String url) {
        if (url == null) return false;
        String u = url.toLowerCase();
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        return u.endsWith(".m3u8");
    }

    /** İzlenebilir bir X bağlantısı mı (yayın, space ya da gönderi)? */
    public static boolean isWatchable(String url) {
        return url != null && WATCHABLE.matcher(url).matches();
    }

    /** Okunabilir kısa etiket. */
    public static String shortLabel(String url) {
        if (url == null) return "";
        String u = url.replaceFirst("^https://(www\\.)?x\\.com/", "");
        if (u.startsWith("i/broadcasts/")) return "Canlı yayın · " + u.substring(13);
        if (u.startsWith("i/spaces/")) return "Sohbet (Space) · " + u.substring(9);
        if (u.startsWith("i/status/")) return "Gönderi · " + u.substring(9);
        if (u.startsWith("i/web/status/")) return "Gönderi · " + u.substring(13);
        int s = u.indexOf("/status/");
        if (s > 0) return "@" + u.substring(0, s) + " · gönderi";
        if (!u.contains("/") && u.length() > 0) return "@" + u;
        return url.replaceFirst("^https://", "");
    }
}
