package com.rennora.rennora.model;

/**
 * All the tutorials you can launch inside of Rennora
 */
public enum TutorialType
{
    /**
     * Renaming a constant changes its name() and valueOf() text.
     */
    upDown,
    leftRight,
    tapFlyer,
    flyerEdit,
    createContent,
    tapPhoto,
    realTimePhotos,
    none,
    welcomeTutorialSlides,
    startYourStory
}
