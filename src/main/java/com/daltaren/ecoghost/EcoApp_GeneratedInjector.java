package com.daltaren.ecoghost;

import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

/** Hand-written counterpart of what @HiltAndroidApp would generate; SingletonC implements it. */
@GeneratedEntryPoint
@InstallIn(SingletonComponent.class)
public interface EcoApp_GeneratedInjector {
  void injectEcoApp(EcoApp ecoApp);
}
