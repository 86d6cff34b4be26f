package com.evlevan.crossdj;

/**
 * A page of the collection that the engine's MIDI commands can drive (browse, load_in_deck,
 * enter_back) and that the activity asks first on back.
 */
public interface CrossFragmentInterface {

    /**
     * Moves the list selection one row down for a positive value, up for a negative one.
     */
    void performNavigation(int value);

    /**
     * Loads the selected row into the given deck.
     */
    void performLoadInDeck(int deck);

    /**
     * A negative value goes back; a positive one opens the selected row where that applies.
     */
    void performSelection(int value);

    /**
     * @return true when the page handled back itself, false to let the activity finish
     */
    boolean performBackOperation();

    int getFirstVisibleIndex();
}
