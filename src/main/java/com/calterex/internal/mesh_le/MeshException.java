package com.calterex.internal.mesh_le;

/**
 * Unchecked exception carrying an error description.
 */
public class MeshException extends RuntimeException
{

    /**
     * Raises a MeshException
     * @param message Description of the error.
     */
    public MeshException(String message)
    {
        // The description is returned by getMessage().
        super(message);
    }

}
