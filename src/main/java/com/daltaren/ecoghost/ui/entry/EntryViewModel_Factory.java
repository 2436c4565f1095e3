/*
 * Builds EntryViewModel objects for Dagger from an EntryRepository provider and a
 * MovementsRepository provider.
 */
package com.daltaren.ecoghost.ui.entry;

import com.daltaren.ecoghost.data.EntryRepository;
import com.daltaren.ecoghost.data.MovementsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class EntryViewModel_Factory implements Factory<EntryViewModel> {
  private final Provider<EntryRepository> repoProvider;

  private final Provider<MovementsRepository> movementsProvider;

  public EntryViewModel_Factory(Provider<EntryRepository> repoProvider,
      Provider<MovementsRepository> movementsProvider) {
    this.repoProvider = repoProvider;
    this.movementsProvider = movementsProvider;
  }

  @Override
  public EntryViewModel get() {
    // Both providers are read on every call. Sharing depends on the scopes of those bindings; for
    // example, one singleton repository would be handed to every new view model.
    return newInstance(repoProvider.get(), movementsProvider.get());
  }

  public static EntryViewModel_Factory create(Provider<EntryRepository> repoProvider,
      Provider<MovementsRepository> movementsProvider) {
    return new EntryViewModel_Factory(repoProvider, movementsProvider);
  }

  // The single construction path, used by get and by callers that already hold both repositories.
  public static EntryViewModel newInstance(EntryRepository repo,
      MovementsRepository movements) {
    return new EntryViewModel(repo, movements);
  }
}
