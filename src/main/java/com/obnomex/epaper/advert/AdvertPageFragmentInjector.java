package com.obnomex.epaper.advert;

public interface AdvertPageFragmentInjector {
  /**
   * injectOnce casts the result of generatedComponent() to this type and calls this once per fragment instance.
   */
  void inject(AdvertPageFragment fragment);
}
