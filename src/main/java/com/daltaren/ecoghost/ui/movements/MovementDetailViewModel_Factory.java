/*
 * Builds MovementDetailViewModel objects for Dagger from a MovementsRepository provider.
 */
package com.daltaren.ecoghost.ui.movements;

import com.daltaren.ecoghost.data.MovementsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MovementDetailViewModel_Factory implements Factory<MovementDetailViewModel> {
  private final Provider<MovementsRepository> repoProvider;

  public MovementDetailViewModel_Factory(Provider<MovementsRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public MovementDetailViewModel get() {
    // The provider is queried on each call, so whether a fresh repository comes back depends on
    // how that binding is scoped.
    return newInstance(repoProvider.get());
  }

  public static MovementDetailViewModel_Factory create(
      Provider<MovementsRepository> repoProvider) {
    return new MovementDetailViewModel_Factory(repoProvider);
  }

  // Construction used by get and by callers that already hold the repository.
  public static MovementDetailViewModel newInstance(MovementsRepository repo) {
    return new MovementDetailViewModel(repo);
  }
}
