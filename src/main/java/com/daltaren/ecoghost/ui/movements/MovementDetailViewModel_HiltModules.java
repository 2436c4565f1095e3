/*
 * Registers MovementDetailViewModel with Hilt in two parts: BindsModule maps the class to an
 * instance, and KeyModule adds the class to the set of keys Hilt recognises.
 */
package com.daltaren.ecoghost.ui.movements;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MovementDetailViewModel_HiltModules {
  private MovementDetailViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Places the view model in the map under its class key. The key is lazy, so the class is
     * loaded only when it is looked up.
     */
    @Binds
    @IntoMap
    @LazyClassKey(MovementDetailViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(MovementDetailViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value true only marks presence; the class key is what joins the key set.
     */
    @Provides
    @IntoMap
    @LazyClassKey(MovementDetailViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
