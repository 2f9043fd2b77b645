/**
 * A link element (tag 10) of a rendered message: {10, command id, target ref (2 chars), font style,
 * label length, label..., markup...}.
 */
public final class WebLink {

    /**
     * The markup the link was parsed from (a URL or a "::op=cmd|...:" command); links built for
     * file actions have none.
     */
    public static String toText(char[] tag) {
        // The label occupies tag[6 .. 6 + tag[5]) and the markup follows it. For example, tag[5] =
        // 3 starts the markup at 9; with no markup the result is "".
        int start = 6 + tag[5];
        return new String(tag, start, tag.length - start);
    }
}
