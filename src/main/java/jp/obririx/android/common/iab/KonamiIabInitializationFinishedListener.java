package jp.obririx.android.common.iab;

/**
 * Told once, when IAB setup has finished, whether purchases can be made.
 */
public interface KonamiIabInitializationFinishedListener
{
    void onInitializationFinished(boolean isAvailable);
}
