# custom.pl - API of the custom collection scripts: the device's login parameters
sub customGetParams { return nn_array('0V0_;API_customGetParams'); }
sub customGetParam  { return nn_text('0SS_;API_customGetParam', $_[0]); }
