/*
 * Enumerates three results: include an item, skip it, or cancel.
 */
package filter

enum class FilterResult {
    INCLUDE_ITEM, SKIP_ITEM, CANCEL
}
