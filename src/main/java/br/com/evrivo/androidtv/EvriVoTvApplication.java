package br.com.evrivo.androidtv;

import h.b_2;

/**
 * Declares no members of its own; all behaviour is inherited from b_2.
 */
public final class EvriVoTvApplication extends b_2 {
}
