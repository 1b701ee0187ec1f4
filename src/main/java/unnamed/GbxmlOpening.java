/*
 * Model face for an opening, carrying its GbxmlOpeningType plus window-type and construction ids.
 */
package unnamed;

public final class GbxmlOpening extends Face {
    public GbxmlOpeningType type;

    public String windowTypeId;
    public String constructionId;

    public GbxmlOpening(GbxmlOpeningType type) {
        this.type = type;
    }
}
