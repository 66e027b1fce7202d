/*
 * Callback contract for observers told when an account's customer information or premium status
 * changes.
 */
package org.galnedor.galnedor.app.service;

import org.galnedor.galnedor.app.model.AccountModel;

public interface CustomerListener {
    void onCustomerInfoChanged(AccountModel accountModel);
    void onPremiumChanged(AccountModel accountModel);
}
