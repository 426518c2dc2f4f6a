# wmi.pl - WMI API of the collection scripts
sub wmiGetLoginParams { return nn_table('0H0_;API_wmiGetLoginParams'); }
