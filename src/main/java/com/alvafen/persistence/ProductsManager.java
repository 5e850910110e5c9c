/*
 * Keeps the product catalogue as a singleton bean, holding it in memory and persisting it through
 * Manager. It fetches the catalogue from the REST API and turns any failure into a ServerIssues
 * value. A successful fetch stores the products, stamps a shared timestamp that throttles later
 * fetches, and updates user credentials when the response has them. It then refreshes item
 * products, queues a firmware check and posts UpdatedProductsEvent.
 */
package com.alvafen.persistence;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.login.ServerIssues;
import com.alvafen.app.login.ServerIssuesHandler;
import com.alvafen.app.workers.FirmwareWorker;
import com.alvafen.bus.UpdatedProductsEvent;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Product;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.rest.CachedProductsInterceptor;
import com.alvafen.rest.Products;
import com.alvafen.rest.RestAPI;
import com.alvafen.util.DateUtils;

import com.google.common.base.Optional;

import java.net.SocketTimeoutException;
import java.util.Date;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

@EBean(scope = EBean.Scope.Singleton)
public class ProductsManager extends Manager<Products> {

    private static String TAG = "ProductsManager";

    /**
     * Static, so the fetch throttle is shared by every instance and outlives an instance reset;
     * reset() clears it so the next call fetches again.
     */
    private static Date lastUpdate;

    public static void reset() {
        lastUpdate = null;
    }

    private EventManager eventManager = new EventManager();

    @Bean
    protected AviOnSession aviOnSession;

    @RestService
    public RestAPI myRestClient;
    @Bean
    protected FirmwareManager firmwareManager;
    @Bean
    protected CachedProductsInterceptor cachedProductsInterceptor;

    protected Products products;

    public ProductsManager() {
        super(Products.class);
    }


    public ServerIssues refreshProductsCache() {
        ServerIssues issues;

        try {

            // Requires a user with an active location; its pid picks which cache the server
            // refreshes.
            myRestClient.refreshProductsCache(User.getInstance().activeLocation.getPid());
            issues = ServerIssues.NONE;
        } catch (Exception e) {
            AviOnLogger.i(TAG, "Error refreshing products cache");
            if (e instanceof HttpStatusCodeException) {
                HttpStatusCodeException statusCodeException = (HttpStatusCodeException) e;
                // A 401 triggers a credential update on the changes executor, while the issue is
                // still computed from the status code.
                if (statusCodeException.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    AviOnApplication.getInstance().getChangesService().changesExecutor.updateCredentials();
                }
                issues = ServerIssuesHandler.Companion.getServerIssues(statusCodeException);

            } else if (e.getCause() instanceof SocketTimeoutException) {
                issues = ServerIssues.NO_RESPONDING;

            } else {
                issues = ServerIssues.GENERIC_ERROR;

            }

        }

        return issues;
    }


    public ServerIssues updateCachedProductsFromServer() {
        // The interceptor sits on the shared rest template only for this one forced fetch.
        // updateProductsFromServer catches Exception, so the removal below still runs after a
        // failed fetch.
        myRestClient.getRestTemplate().getInterceptors().add(cachedProductsInterceptor);

        ServerIssues issues = updateProductsFromServer(true);
        myRestClient.getRestTemplate().getInterceptors().remove(cachedProductsInterceptor);
        return issues;
    }

    public ServerIssues updateProductsFromServer() {
        return updateProductsFromServer(false);
    }


    public ServerIssues updateProductsFromServer(final boolean force) {
        ServerIssues issues;
        try {
            // Skips the network unless forced, never fetched, or DateUtils reports a minute since
            // lastUpdate. A throttled call returns NONE without changing anything.
            if (force || lastUpdate == null || DateUtils.get().isTimeElapsedMinutes(lastUpdate, 1)) {

                final Products products = myRestClient.getAllProducts();
                // An empty list is rejected before saving, and lastUpdate is not stamped, so the
                // next call tries the server again.
                if (products.getProductList().isEmpty()) {
                    return ServerIssues.PRODUCTS_ERROR;
                } else {

                    for (Product product : products.getProductList()) {
                        for (Firmware firmware : product.getFirmwares()) {
                            // Each firmware gets its product back-reference set before the
                            // products are saved.
                            firmware.setProduct(product);
                        }
                    }

                    // The order matters: products are stored and stamped first, so
                    // refreshItemProducts and the firmware check below see the new catalogue.
                    saveProducts(products);
                    lastUpdate = new Date();
                    if (products.getCredentials() != null) {
                        User user = aviOnSession.getUser();
                        // Credentials returned with the catalogue are applied to the session user,
                        // who is made current and saved.
                        user.updateCredentials(products.getCredentials(), null);
                        User.setCurrentUser(user);
                        UserManager.saveCurrentUser();
                    }
                    aviOnSession.refreshItemProducts();

                    checkForFirmware();
                    eventManager.post(new UpdatedProductsEvent());
                }
            }
            issues = ServerIssues.NONE;
        } catch (Exception e) {
            AviOnLogger.i(TAG, "Error getting products from server");
            if (e instanceof HttpStatusCodeException) {
                HttpStatusCodeException httpStatusCodeException = (HttpStatusCodeException) e;
                if (httpStatusCodeException.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    AviOnApplication.getInstance().getChangesService().changesExecutor.updateCredentials();
                }
                issues = ServerIssuesHandler.Companion.getServerIssues(httpStatusCodeException);

            } else if (e.getCause() instanceof SocketTimeoutException) {
                issues = ServerIssues.NO_RESPONDING;

            } else {
                issues = ServerIssues.GENERIC_ERROR;

            }
        }

        return issues;
    }

    public void saveProducts(Products products) {
        try {
            // The in-memory copy is replaced even with null, while null is not written to storage;
            // save errors are only logged.
            this.products = products;
            if(products != null) {
                save(products);
            }
        } catch (Exception e) {
            AviOnLogger.i(TAG, "Error saving products");
            e.printStackTrace();
        }
    }

    public Products getProducts() {
        try {
            // Loads from storage only on first use or after a null save.
            if (this.products == null) {
                AviOnLogger.i(TAG, "products where null");
                this.products = load();
            }
        } catch (Exception e) {
            AviOnLogger.i(TAG, "Error getting products");
        } finally {
            // Always hand back a usable instance, even if loading failed
            if (this.products == null) {
                this.products = new Products();
            }
            return this.products;
        }
    }

    public Optional<Product> find(final HardwareDescriptorable item) {
        // Products are matched on the vendor and productID of the item's hardware descriptor.
        HardwareDescriptor hardwareDescriptor = item.getHardwareDescriptor();
        return getProducts().find(hardwareDescriptor.getVendor(), hardwareDescriptor.getProductID());
    }

    public Optional<Product> find(final int vendor, final int productId) {
        return getProducts().find(vendor, productId);
    }

    @Background(delay = 1000)
    protected void checkForFirmware() {
        // Each call queues a new one-time FirmwareWorker with WorkManager.
        WorkRequest oneTimeWorkRequest =
            new OneTimeWorkRequest.Builder(FirmwareWorker.class).build();
        WorkManager.getInstance(AviOnApplication.getInstance()).enqueue(oneTimeWorkRequest);
    }
}
