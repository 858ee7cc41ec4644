/*
 * The two body kinds a page can show: the contacts or the debug settings.
 */
package solredor.MobileVoip.enums;

/** What a page shows in its body. */
public enum BodyFragmentType {
    Contacts,
    DebugSettings
}
