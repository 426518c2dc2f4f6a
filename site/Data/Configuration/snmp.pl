# snmp.pl - SNMP API of the collection scripts. The OID calls take a list of OIDs and give a
# reference to a hash OID => value.
sub snmpGet            { return nn_table('1VS[;API_get', @_); }
sub snmpGetNext        { return nn_table('1VS[;API_getNext', @_); }
sub snmpWalk           { return nn_table('1VS[;API_walk', @_); }
sub snmpExplicitGet    { return nn_table('1VS[;API_explicitGet', @_); }
sub snmpGetInfo        { return nn_table('0H0_;API_getInfo'); }
sub snmpGetCommunityGet { return nn_text('0S0_;API_getCommunityGet'); }
sub snmpGetCommunitySet { return nn_text('0S0_;API_getCommunitySet'); }
sub snmpSetCommunityGet { return nn_text('0SS_;API_setCommunityGet', $_[0]); }
sub snmpSetCommunitySet { return nn_text('0SS_;API_setCommunitySet', $_[0]); }
