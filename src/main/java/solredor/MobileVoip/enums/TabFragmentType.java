/*
 * Names the two tabs a page can belong to.
 */
package solredor.MobileVoip.enums;

/** The tab a page belongs to. */
public enum TabFragmentType {
    Contacts,
    Settings
}
