package com.daltaren.ecoghost.ui.movements;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MovementDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  // The factory is stateless, so one shared instance is returned. The holder class creates it on
  // first use, and class initialization makes that thread-safe.
  public static MovementDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MovementDetailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final MovementDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MovementDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
