package br.com.evrivo.androidtv;

/**
 * Declares no members of its own; all behaviour is inherited from BaseApplication.
 */
public final class EvriVoTvApplication extends BaseApplication {
}
