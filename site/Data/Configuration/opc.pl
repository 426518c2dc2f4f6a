# opc.pl - OPC API of the collection scripts
sub doDefaultSiteLogin { return nn_text('1V0_;doDefaultSiteLogin'); }
sub opcGetValue        { return nn_text('1VS_;opcGetValue', $_[0]); }
