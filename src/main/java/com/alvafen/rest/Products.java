/*
 * Holds the product list and credentials read from the products response body, and looks up one
 * product by its vendor and product codes.
 */
package com.alvafen.rest;

import com.alvafen.domain.Product;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;

import java.util.List;

public class Products
{
    @Expose
    private CreateSessionResponse.Credentials credentials;

    @Expose
    private List<Product> products;

    /**
     * Starting with an empty list lets find run before any list is set; setProductList can still
     * replace it afterwards.
     */
    public Products() {
        if (this.products == null) {
            this.products = Lists.newArrayList();
        }
    }

    /**
     * Returns the first non-null product whose vendor and product codes both equal the arguments,
     * or Optional.absent() when none does; with vendorCode 3 and productCode 7, a product coded
     * 3/8 is skipped.
     */
    public Optional<Product> find(final int vendorCode, final int productCode) {
        return Iterables.tryFind( products, product -> (product != null &&
                product.getVendorCode() == vendorCode &&
                product.getProductCode() == productCode) );
    }

    public CreateSessionResponse.Credentials getCredentials() {
        return credentials;
    }

    /**
     * Returns the stored list itself, so changes made to it affect later find calls.
     */
    public List<Product> getProductList() {
        return products;
    }

    public void setCredentials(final CreateSessionResponse.Credentials credentials) {
        this.credentials = credentials;
    }

    public void setProductList(final List<Product> productList) {
        this.products = productList;
    }
}
