# Device auto-discovery hook, run by DeviceRef_deviceAutoDiscovery (exit 0: done, -1: timeout, -2: failed).
# The plainest form discovers nothing; replace it with a script that finds the site's devices.
print "No discovery configured\n";
exit 0;
