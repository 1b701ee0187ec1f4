package unnamed;

public enum OpeningType2 {
    FixedWindow,
    OperableWindow,
    FixedSkylight,
    OperableSkylight,
    SlidingDoor,
    NonSlidingDoor,
    Air
}
