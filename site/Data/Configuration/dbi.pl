# dbi.pl - DBI API of the collection scripts
sub dbiGetLoginParams { return nn_table('0H0_;API_dbiGetLoginParams'); }
