// Stand-in for the mesh library's state action type: what a state runs when it is entered.
package com.calterex.internal.mesh_le;

import android.os.Bundle;

interface StateAction
{
    void execute(Bundle stateData);
}
