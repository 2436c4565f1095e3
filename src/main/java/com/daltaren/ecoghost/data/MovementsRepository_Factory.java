/*
 * Builds MovementsRepository objects for Dagger, taking an EcoApi and a FinanceRepository from
 * providers.
 */
package com.daltaren.ecoghost.data;

import com.daltaren.ecoghost.data.net.EcoApi;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MovementsRepository_Factory implements Factory<MovementsRepository> {
  private final Provider<EcoApi> apiProvider;

  private final Provider<FinanceRepository> financeProvider;

  public MovementsRepository_Factory(Provider<EcoApi> apiProvider,
      Provider<FinanceRepository> financeProvider) {
    this.apiProvider = apiProvider;
    this.financeProvider = financeProvider;
  }

  @Override
  public MovementsRepository get() {
    // Each call queries both providers anew. Whether instances are shared depends on how those
    // bindings are scoped, not on this class.
    return newInstance(apiProvider.get(), financeProvider.get());
  }

  public static MovementsRepository_Factory create(Provider<EcoApi> apiProvider,
      Provider<FinanceRepository> financeProvider) {
    return new MovementsRepository_Factory(apiProvider, financeProvider);
  }

  // Lets a caller that already holds both dependencies construct the repository directly. get also
  // goes through this method.
  public static MovementsRepository newInstance(EcoApi api, FinanceRepository finance) {
    return new MovementsRepository(api, finance);
  }
}
