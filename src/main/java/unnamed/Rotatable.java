package unnamed;

public interface Rotatable extends Cuttable {
}
