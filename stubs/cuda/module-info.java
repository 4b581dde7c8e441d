/**
 * Declares the module and exports its single package to other modules.
 */
module com.garribex.cuda {
    exports com.garribex.cuda;
}
